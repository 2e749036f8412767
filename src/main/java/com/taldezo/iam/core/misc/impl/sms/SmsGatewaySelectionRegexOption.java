/*
 * Lets configuration route an SMS to a particular gateway by phone number. The plugin framework
 * fills in a regex and a gateway, and matchesPhoneNumber tests the number's value against the
 * regex so that a caller can take getGateway() on a match. A match is logged with the number
 * masked.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.phonenumber.PhoneNumber;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.core.misc.util.phone.PhoneUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Lombok generates a builder and both constructors; the no-argument one leaves pattern and gateway
 * null, and matchesPhoneNumber then throws a NullPointerException until pattern is set.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "SMS Gateway Selection Option",
        description = """
              <p>SMS gateway selection option based on phone number regex matching.</p>
              <p>Allows to use a specific SMS gateway for phone numbers matching a regex pattern. If the phone number
              matches the pattern, the configured gateway is then used to send the SMS.</p>""")
public final class SmsGatewaySelectionRegexOption implements SmsGatewaySelectionOption {

    private static final ELogger LOG = ELoggerFactory.getLogger(SmsGatewaySelectionRegexOption.class);

    @RegexProperty(description = """
            <p>The phone number will be checked against this pattern.</p>
            <p>Note that the phone number is always normalized before checking it against the configured regex patterns
            meaning all whitespace is removed and the country code is added if it is missing, e.g. "+411234567".</p>""",
            exampleValues = { "\\+41.*", "\\+(?!41).*", "\\+1(416|647|437).*" },
            optional = false)
    private Pattern pattern;

    @PluginProperty(
            description = "The SMS gateway selected if the configured pattern matches the phone number.",
            optional = false)
    private SmsGateway gateway;

    /**
     * Returns true if the phone number matches the regex configuration.
     */
    @Override
    public boolean matchesPhoneNumber(PhoneNumber phoneNr, int visiblePhoneNumberDigitsInLog) {
        // matches() needs the whole value to fit, so "\\+41.*" accepts "+411234567" while "\\+41"
        // alone would not.
        if (pattern.matcher(phoneNr.getValue()).matches()) {
            // Only visiblePhoneNumberDigitsInLog digits of the number stay visible; the rest is
            // masked before quoting.
            LOG.info(String.format("Phone number %s matches pattern %s.",
                    LogUtil.logSafeQuote(PhoneUtils.maskPhoneNumber(phoneNr.getValue(), visiblePhoneNumberDigitsInLog)),
                    LogUtil.quote(pattern)));
            return true;
        }
        // A mismatch is not logged.
        return false;
    }

    /**
     * Returns the configured gateway as it is, or null if it was never set.
     */
    @Override
    public SmsGateway getGateway() { return gateway;    }
}
