package com.taldezo.iam.common.domain.service.sms;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.domain.model.sms.Sms;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.impl.authen.mtan.SmsMessageInterpolator;
import com.taldezo.iam.core.misc.impl.token.MtanItem;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;

import jakarta.inject.Inject;

import java.text.ParseException;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Factory for creating SMS.
 */
public class MtanSmsFactory {

    /**
     * Factory settings providing necessary information for creating SMS.
     *
     */
    @Builder
    @Getter
    @EqualsAndHashCode
    @ToString
    public static final class MtanSmsFactorySettings {
        /**
         * Is used as an originator sender name.
         */
        @NonNull
        private final String originatorName;
        /**
         * If true the SMS messages will be sent as FLASH SMS.
         */
        private final boolean flashMessageEnabled;
        /**
         * Is used to create E.164 conform phone numbers ({@link CountryCallingCode}).
         */
        @NonNull
        private final CountryCallingCode defaultCountryCode;
    }

    /**
     * Originator name and default country code are non-null, since the Lombok builder rejects null
     * for them.
     */
    private final MtanSmsFactorySettings settings;
    private final CurrentLocale currentLocale;

    @Inject
    public MtanSmsFactory(MtanSmsFactorySettings settings, CurrentLocale currentLocale) {
        this.settings = settings;
        this.currentLocale = currentLocale;
    }

    /**
     * Creates SMS based on the given input parameters.
     * <p>
     * The message template is interpolated with the given OTP.
     *
     * @param mtanOtp is the mTAN OTP
     * @param mobileNumber is receiver's mobile number
     * @param messageTemplate is the message text template
     * @return the SMS
     */
    public Sms createSmsFor(Otp mtanOtp, String mobileNumber, String messageTemplate) {
        // This variant always uses the flash setting from the settings.
        return createSmsFor(mobileNumber, message(mtanOtp, messageTemplate), settings.isFlashMessageEnabled());
    }

    /**
     * Creates SMS based on the given input parameters and {@link MtanItem}.
     * <p>
     * The message template is interpolated with the given OTP.
     *
     * @param mtanOtp is the mTAN OTP
     * @param mtanItem based on the given {@link MtanItem} the SMS will be created
     * @param messageTemplate is the message text template
     * @return the SMS
     */
    public Sms createSmsFor(Otp mtanOtp, MtanItem mtanItem, String messageTemplate) {
        // The message argument is built before the number is normalized, so a template error is
        // reported before an unparsable number.
        return createSmsFor(mtanItem.getMobilePhoneNumber(), message(mtanOtp, messageTemplate), isSendSmsByFlashEnabled(mtanItem));
    }

    private Sms createSmsFor(String mobileNumber, String message, boolean sendByFlash) {
        String normalizedPhoneNumber = normalizedPhoneNumber(mobileNumber);
        return Sms.builder().originator(settings.getOriginatorName()).phoneNumber(normalizedPhoneNumber).message(message).flashMessage(sendByFlash).build();
    }

    /**
     * An explicit value on the item wins over the settings, even false over an enabled setting;
     * only null falls back to the settings.
     */
    private boolean isSendSmsByFlashEnabled(MtanItem mtanItem) {
        Boolean sendSmsAsFlash = mtanItem.getSendSmsAsFlash();
        return sendSmsAsFlash == null ? settings.isFlashMessageEnabled() : sendSmsAsFlash;
    }

    /**
     * Interpolation uses the current locale at call time, so the same template can yield different
     * text per request.
     */
    private String message(Otp otp, String messageTemplate) {
        try {
            return SmsMessageInterpolator.applyReplacementsToMessage(messageTemplate, otp, currentLocale.get());
        } catch (FormatterException e) {
            // Formatter problems are treated as system failures, unlike a bad phone number, which
            // is reported as a violation.
            throw new FailureException(e);
        }
    }

    /**
     * Normalize the given mobile phone number based on the default country code
     * configured in {@link MtanSmsFactorySettings}.
     *
     * @param mobileNumber the mobile phone number
     * @return the normalized mobile phone number
     * @see PhoneUtils#normalizePhoneNumber
     */
    private String normalizedPhoneNumber(String mobileNumber) {
        // Numbers without a country prefix get the configured default country code.
        try {
            return PhoneUtils.normalizePhoneNumber(mobileNumber, settings.getDefaultCountryCode().getCode());
        } catch (ParseException e) {
            // Reported as a violation of the input rather than a system failure, since the number
            // itself is unusable.
            throw new ViolationException("Could not normalize mobile phone number", e);
        }
    }

}
