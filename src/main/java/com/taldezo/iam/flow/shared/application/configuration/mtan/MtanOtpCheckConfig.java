/*
 * Implements MtanOtpCheckConfigSpec as a standalone configuration in which every OTP rule is a
 * separate plugin property, rather than being read from a referenced global settings plugin. The
 * getters return fields directly, except getOtpValidity, which turns the stored seconds into a
 * Duration. Lombok's builder and all-args constructor allow creating instances in code. Those
 * paths ignore the annotation defaults, so unset fields end up null, 0 or false; for example,
 * otpCaseSensitive and autoSelectSingleNumber become false and otpValidity becomes 0. A static
 * validator applies one rule to the combination of the two selection flags.
 */
package com.taldezo.iam.flow.shared.application.configuration.mtan;

import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;

/**
 * Configuration for one time password ("TAN") settings for mobile TAN.
 */
@Plugin(description = "Settings for mTAN OTP Checks.", displayName = "mTAN OTP Checks Settings")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class MtanOtpCheckConfig implements MtanOtpCheckConfigSpec {

    /**
     * These display names appear in the property annotations and again in the validator's error
     * message, which keeps the message consistent with the UI labels.
     */
    private static final String LAST_TOKEN_AUTOM_SELECTED_DISPLAY_NAME = "Last Token Automatically Selected";
    private static final String AUTO_SELECT_SINGLE_NUMBER_DISPLAY_NAME = "Auto Select Single Number";

    /**
     * Required: these are the basic mTAN settings this spec hands out through getBasicSettings.
     */
    @PluginProperty(description = "Basic mTAN configuration settings.", optional = false, displayName = "Basic mTAN Settings")
    private BasicMtanSettings basicSettings;

    /**
     * When the property is left unset, the framework default is ExtendedStringGenerator; a
     * builder-created instance that does not set it has a null generator instead.
     */
    @PluginProperty(description = "The string generator plugin to generate the one time password (OTP) token.", displayName = "OTP Generator",
            optional = true, defaultValue = ExtendedStringGenerator.class)
    private SecretStringGenerator otpGenerator;

    @BooleanProperty(description = "If enabled, the case of characters is respected when checking OTP tokens.",
            defaultValue = "true", optional = true, displayName = "Case-Sensitive OTP Check")
    private boolean otpCaseSensitive;

    /**
     * Counts retries after the first attempt, so n allows n+1 attempts for each OTP. For example,
     * 3 gives four attempts and the default 0 gives one; negative values are rejected by minValue.
     */
    @IntegerProperty(description = "The number of times a user may retry after a wrong OTP is entered before the flow is aborted. "
            + "If set to zero (the default), only one attempt is possible for each OTP. "
            + "This is more secure but may increase costs (if sending an SMS is costly) and negatively affects usability.<br/>"
            + "Setting this value to <code>n</code> means that the user has <code>n+1</code> tries in total. "
            + "This should not be confused with the limit of failed attempts before the user is locked, which is configured globally for each flow type.",
            minValue = 0, defaultValue = 0, optional = true, exampleValues = {0, 3, 5}, displayName = "Max Wrong OTP Checks")
    private int maxWrongOtpChecks;

    /**
     * A value of 0 disables resends, and the description states that exceeding the limit aborts
     * authentication; for example, 1 permits a single resend.
     */
    @IntegerProperty(description = "Maximum number of times an OTP token may be requested to be resent during one authentication process. "
            + "Authentication is aborted if this limit is exceeded. "
            + "Token retransmissions are disabled if this value is 0. "
            + "Restricting this value to a small number prevents the abusive use of SMS delivery.",
            optional = true, defaultValue = 0, minValue = 0, exampleValues = {0, 1, 3, 5}, displayName = "Max OTP Resends")
    private int maxOtpResends;

    /**
     * Only relevant when maxOtpResends is above 0; it chooses between resending the existing OTP
     * and generating a fresh one.
     */
    @BooleanProperty(description = "If token resends are enabled, this property sets whether the OTP "
            + "token should be resent or whether a new OTP should be generated for each retransmission. "
            + "Setting this property to <code>true</code> is less secure but helps avoiding "
            + "erroneous user input when the initial OTP is received before retransmission.",
            optional = true, defaultValue = "false", displayName = "Resend Same OTP")
    private boolean resendSameOtp;

    /**
     * Stored as whole seconds with a minimum of 1; getOtpValidity converts the value, so the
     * default 300 becomes a five-minute Duration.
     */
    @IntegerProperty(description = "Determines how long the OTP is valid (in seconds).",
            displayName = "OTP Validity [s]", exampleValues = {60, 300, 600}, minValue = 1,
            defaultValue = 300, optional = true)
    private int otpValidity;

    @BooleanProperty(description = "Controls whether the last used mTAN token is selected by default instead of "
            + "presenting a selection to the user.",
            displayName = LAST_TOKEN_AUTOM_SELECTED_DISPLAY_NAME, defaultValue = "false", optional = true)
    private boolean lastTokenAutomaticallySelected;

    /**
     * Matches the field name and is the key the validator reads, so renaming the field means
     * updating this constant too.
     */
    static final String LAST_TOKEN_AUTOMATICALLY_SELECTED = "lastTokenAutomaticallySelected";

    @BooleanProperty(description = "Controls whether the verification starts automatically or if a single number choice is presented as a selection to the client.",
            displayName = AUTO_SELECT_SINGLE_NUMBER_DISPLAY_NAME, defaultValue = "true", optional = true)
    private boolean autoSelectSingleNumber;

    static final String AUTO_SELECT_SINGLE_NUMBER = "autoSelectSingleNumber";

    @Override
    public Duration getOtpValidity() {
        // The conversion is Duration.ofSeconds, so 600 becomes ten minutes. A builder-created
        // instance with otpValidity left unset yields a zero Duration, because the minimum of 1
        // second is only enforced through the property annotation.
        return Duration.ofSeconds(otpValidity);
    }

    @Override
    public BasicMtanSettings getBasicSettings() {
        return basicSettings;
    }

    @Override
    public SecretStringGenerator getOtpGenerator() {
        return otpGenerator;
    }

    @Override
    public boolean isOtpCaseSensitive() {
        return otpCaseSensitive;
    }

    @Override
    public int getMaxWrongOtpChecks() {
        return maxWrongOtpChecks;
    }

    @Override
    public int getMaxOtpResends() {
        return maxOtpResends;
    }

    @Override
    public boolean isResendSameOtp() {
        return resendSameOtp;
    }

    @Override
    public boolean isLastTokenAutomaticallySelected() {
        return lastTokenAutomaticallySelected;
    }

    @Override
    public boolean isAutoSelectSingleNumber() {
        return autoSelectSingleNumber;
    }

    @ConfigurationValidator
    static void checkOptionsForSingleNumbers(PluginConfiguration config, ConfigurationEnvironment env,
                                             ConfigurationContext context, Environment validationEnvironment)
            throws
            ConfigurationException {
        // The validator is static, so it reads the effective flag values from the raw
        // configuration instead of from fields.
        boolean autoSelectSingleNumber = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, AUTO_SELECT_SINGLE_NUMBER, env, context);
        boolean lastTokenAutomaticallySelected = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, LAST_TOKEN_AUTOMATICALLY_SELECTED, env,
                context);
        // Rejects only the combination of autoSelectSingleNumber false with
        // lastTokenAutomaticallySelected true. The defaults (true and false) pass, and so do both
        // true and both false. The exception is attached to the autoSelectSingleNumber property.
        if (!autoSelectSingleNumber && lastTokenAutomaticallySelected) {
            throw new PropertyConstraintViolationException(AUTO_SELECT_SINGLE_NUMBER, config, env, context,
                    String.format("It is not possible to disable '%s' if '%s' is enabled.", AUTO_SELECT_SINGLE_NUMBER_DISPLAY_NAME,
                            LAST_TOKEN_AUTOM_SELECTED_DISPLAY_NAME));
        }
    }
}
