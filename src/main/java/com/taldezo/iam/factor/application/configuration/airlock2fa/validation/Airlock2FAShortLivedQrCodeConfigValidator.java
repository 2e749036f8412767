/*
 * Checks the short-lived Online QR Code properties of a step configuration, reading their
 * effective values through the plugin API value readers. Steps call it from their own static
 * validators and pass the name of their timeout property. When the enable flag is off, nothing
 * else is read or checked. A broken rule raises PropertyConstraintViolationException against the
 * property at fault.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa.validation;

import static com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FAShortLivedOnlineQrCodePluginConstants.ENABLE_SHORT_LIVED_ONLINE_QR_CODES_FIELD_NAME;
import static com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FAShortLivedOnlineQrCodePluginConstants.SHORT_LIVED_QR_CODE_VALIDITY_FIELD_NAME;
import static com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FAShortLivedOnlineQrCodePluginConstants.SHORT_LIVED_QR_CODE_VALIDITY_OVERLAP_FIELD_NAME;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;

import java.util.Optional;

/**
 * The rules of the short-lived Online QR Code settings that the Airlock 2FA steps share: with the
 * codes enabled, the validity overlap is less than half the validity, and a code is not valid
 * longer than the step's timeout.
 */
public final class Airlock2FAShortLivedQrCodeConfigValidator {

    /**
     * Holds only static methods and is never instantiated.
     */
    private Airlock2FAShortLivedQrCodeConfigValidator() {
    }

    /**
     * @param timeoutFieldName the step's property that limits how long the codes are displayed
     * @param factorsFieldName the step's factor list, for steps that have one
     */
    public static void runShortLivedSettingsValidation(String timeoutFieldName, Optional<String> factorsFieldName,
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {
        // Returning here means validity and overlap values that break the rules are accepted while
        // the feature is off.
        if (!BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, ENABLE_SHORT_LIVED_ONLINE_QR_CODES_FIELD_NAME, env, context)) {
            return;
        }
        int validity = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, SHORT_LIVED_QR_CODE_VALIDITY_FIELD_NAME, env, context);
        int overlap = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, SHORT_LIVED_QR_CODE_VALIDITY_OVERLAP_FIELD_NAME, env, context);
        // The timeout is read under the caller's field name, so that name must match the step's
        // property exactly.
        int timeout = IntegerPropertyValueReader.effectiveIntegerConfigValue(config, timeoutFieldName, env, context);
        // With validity 10 and overlap 4, 8 < 10 passes; overlap 5 gives 10 >= 10 and fails, so
        // the overlap must stay strictly below half. Doubling the overlap avoids the rounding that
        // integer division of the validity would bring.
        if (2 * overlap >= validity) {
            throw new PropertyConstraintViolationException(SHORT_LIVED_QR_CODE_VALIDITY_OVERLAP_FIELD_NAME, config, env, context,
                    "The QR code validity overlap must be smaller than half the QR code validity.");
        }
        // Equal values pass: validity 300 with timeout 300 is accepted, 301 is not. The overlap
        // rule is checked first, so when both rules are broken only the overlap error is reported.
        if (validity > timeout) {
            throw new PropertyConstraintViolationException(SHORT_LIVED_QR_CODE_VALIDITY_FIELD_NAME, config, env, context,
                    "The QR code validity must not be longer than the timeout \"" + timeoutFieldName + "\".");
        }
    }
}
