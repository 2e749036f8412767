/*
 * Holds the settings for sending one-time tokens by SMS: a few SMS-specific flags and template
 * sources are kept directly, and everything else is read through to the wrapped MtanSettings. The
 * one method with logic picks the message template, preferring a language-dependent resource
 * looked up by key over the fixed template text. The other accessors only delegate, so a null
 * mtanSettings makes each of them throw NullPointerException.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.util.config.Config;

import java.time.Duration;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

@Builder
public record SmsAuthenticatorSettings(MtanSettings mtanSettings, boolean chooseLastNumberAutomatically,
                                       boolean sendSmsInStealthMode, String defaultLanguage,
                                       String messageTemplate, String stringResourcesFile) {
    /**
     * Chooses the template source by whether mtanSettings names a resource key. For example, a set
     * key with a blank displayLanguage looks the key up in stringResourcesFile for
     * defaultLanguage. An empty or blank key returns messageTemplate unchanged and ignores both
     * languages.
     */
    public String getConfiguredMessageTemplateForLanguage(String displayLanguage) {
        final String template;
        if (StringUtils.isNotBlank(mtanSettings.getMessageTemplateKey())) {
            String lang = StringUtils.defaultIfBlank(displayLanguage, defaultLanguage);
            template = Config.getLanguageDependentResource(stringResourcesFile, lang,
                    mtanSettings.getMessageTemplateKey());
        } else {
            template = messageTemplate;
        }
        return template;
    }

    public MtanHandler getMtanHandler() {
        return mtanSettings.getMtanHandler();
    }

    public String getOriginatorName() {
        return mtanSettings.getOriginatorName();
    }

    public SmsGateway getSmsGateway() {
        return mtanSettings.getSmsGateway();
    }

    /**
     * Exposes MtanSettings.isUseFlashMessages under the name isFlashMessageEnabled.
     */
    public boolean isFlashMessageEnabled() {
        return mtanSettings.isUseFlashMessages();
    }

    /**
     * The OTP generator of MtanSettings is what callers receive as the token generator.
     */
    public SecretStringGenerator getTokenGenerator() {
        return mtanSettings.getOtpGenerator();
    }

    public int getVisiblePhoneNumberDigits() {
        return mtanSettings.getVisiblePhoneNumberDigits();
    }

    public boolean isIgnoreTokenCase() {
        return mtanSettings.isIgnoreTokenCase();
    }

    public int getMaxTokenRetransmissions() {
        return mtanSettings.getMaxTokenRetransmissions();
    }

    public boolean isRetransmitSameToken() {
        return mtanSettings.isRetransmitSameToken();
    }

    public int getMaxTokenRetries() {
        return mtanSettings.getMaxTokenRetries();
    }

    public Duration getOtpValidity() {
        return mtanSettings.getOtpValidity();
    }

    public CountryCallingCode getDefaultCountryCode() {
        return mtanSettings.getDefaultCountryCode();
    }
}
