/*
 * Gathers the field name and display name of the short activation code option with a static check
 * used when validating activation step configurations. The check reads two boolean settings from
 * the configuration being validated and rejects it when both are on.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

public interface GenericAirlock2FAActivationStepConfig {

    String ACTIVATION_CODE_SHORT_FIELD_NAME = "provideActivationCodeShort";

    String ACTIVATION_CODE_SHORT_DISPLAY_NAME = "Provide Short Activation Code";

    /**
     * Reads the effective values of enableShortLivedOnlineQrCodes and provideActivationCodeShort
     * for the given environment and context. The first name is a literal while the second comes
     * from the constant, so renaming either property means updating this method.
     */
    static void validateShortLivedSettingsProhibitActivationCodeShort(PluginConfiguration currentConfig, ConfigurationEnvironment env, ConfigurationContext context) throws ConfigurationException {
        var shortLivedQrCodesToggle = BooleanPropertyValueReader.effectiveBooleanPropertyValue(currentConfig, "enableShortLivedOnlineQrCodes", env, context);
        var activationCodeShortToggle = BooleanPropertyValueReader.effectiveBooleanPropertyValue(currentConfig, ACTIVATION_CODE_SHORT_FIELD_NAME, env, context);
        // Only the combination of both being true fails. For example, true/true throws, while
        // true/false, false/true and false/false return normally. The exception names the short
        // code property, so the violation is reported on that field.
        if (shortLivedQrCodesToggle && activationCodeShortToggle) {
            throw new PropertyConstraintViolationException(ACTIVATION_CODE_SHORT_FIELD_NAME, currentConfig, env, context,
                    "Short-lived Online QR Codes cannot be combined with the option \"" + ACTIVATION_CODE_SHORT_DISPLAY_NAME + "\".");
        }
    }
}
