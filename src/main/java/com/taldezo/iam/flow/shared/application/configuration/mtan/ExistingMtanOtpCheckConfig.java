/*
 * Implements MtanOtpCheckConfigSpec by reading most OTP rules from a referenced global
 * MtanSettings plugin instead of storing them itself. Its getters forward to mtanSettings, and
 * case sensitivity is the inverse of that plugin's ignore-token-case flag. Only the two
 * number-selection flags are stored here. After activation, initializeBasicSettings copies the
 * handler, gateway and display settings into a BasicMtanSettings, and getBasicSettings returns
 * null until that hook has run. A static validator rejects configurations that turn off
 * single-number auto-selection while automatic choice of the last number is on.
 */
package com.taldezo.iam.flow.shared.application.configuration.mtan;

import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanSettings;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;

@Plugin(description = "The settings for mTAN OTP checks based on the existing \"MTAN/SMS Settings\".",
        displayName = "mTAN OTP Check Settings (based on mTAN Settings)")
@NoArgsConstructor
public final class ExistingMtanOtpCheckConfig implements MtanOtpCheckConfigSpec {

    /**
     * Each display name is used both in a property annotation and in the validator's error
     * message, so the message always names the fields exactly as the UI shows them.
     */
    private static final String CHOOSE_LAST_NUMBER_AUTOMATICALLY_DISPLAY_NAME = "Choose Last Number Automatically";
    private static final String AUTO_SELECT_SINGLE_NUMBER_DISPLAY_NAME = "Auto Select Single Number";

    /**
     * References the global plugin "globalMtanSettings". Every forwarding getter and
     * initializeBasicSettings dereference this field, so a null value makes them throw
     * NullPointerException.
     */
    @PluginProperty(description = "Defines all settings for mTAN.", optional = false, displayName = "mTAN Settings",
            globalPluginReference = "globalMtanSettings")
    private MtanSettings mtanSettings;

    @BooleanProperty(description = "If enabled, the number used for the last successful login attempt is chosen automatically without any user interaction.",
            displayName = CHOOSE_LAST_NUMBER_AUTOMATICALLY_DISPLAY_NAME, optional = true, defaultValue = "false")
    private boolean chooseLastNumberAutomatically;

    /**
     * Equals the field name and is the key the validator uses to read the effective value, so the
     * field and this constant should change together.
     */
    static final String CHOOSE_LAST_NUMBER_AUTOMATICALLY = "chooseLastNumberAutomatically";

    @BooleanProperty(description = "Controls whether the verification starts automatically or if a single number choice is presented as a selection to the client.",
            displayName = AUTO_SELECT_SINGLE_NUMBER_DISPLAY_NAME, defaultValue = "true", optional = true)
    private boolean autoSelectSingleNumber;

    /**
     * Same rule as above: it matches the autoSelectSingleNumber field and is the key the validator
     * reads and reports the violation under.
     */
    static final String AUTO_SELECT_SINGLE_NUMBER = "autoSelectSingleNumber";

    /**
     * This is not a plugin property: initializeBasicSettings fills it after activation, and until
     * then it stays null.
     */
    private BasicMtanSettings initializedBasicMtanSettings;

    /**
     * The builder sets only the three configurable fields and leaves initializedBasicMtanSettings
     * unset, so a built instance returns null from getBasicSettings unless initializeBasicSettings
     * runs.
     */
    @Builder
    public ExistingMtanOtpCheckConfig(MtanSettings mtanSettings, boolean chooseLastNumberAutomatically,
                                      boolean autoSelectSingleNumber) {
        this.mtanSettings = mtanSettings;
        this.chooseLastNumberAutomatically = chooseLastNumberAutomatically;
        this.autoSelectSingleNumber = autoSelectSingleNumber;
    }

    @Override
    public boolean isResendSameOtp() {
        return mtanSettings.isRetransmitSameToken();
    }

    @Override
    public int getMaxWrongOtpChecks() {
        return mtanSettings.getMaxTokenRetries();
    }

    @Override
    public int getMaxOtpResends() {
        return mtanSettings.getMaxTokenRetransmissions();
    }

    @Override
    public Duration getOtpValidity() {
        return mtanSettings.getOtpValidity();
    }

    @Override
    public boolean isLastTokenAutomaticallySelected() {
        return chooseLastNumberAutomatically;
    }

    @Override
    public SecretStringGenerator getOtpGenerator() {
        return mtanSettings.getOtpGenerator();
    }

    @Override
    public boolean isOtpCaseSensitive() {
        // Inverts the global flag: if ignoreTokenCase is true, this method returns false, meaning
        // the OTP check ignores letter case.
        return !mtanSettings.isIgnoreTokenCase();
    }

    @ConfigurationValidator
    static void checkOptionsForSingleNumbers(PluginConfiguration config, ConfigurationEnvironment env,
                                             ConfigurationContext context, Environment validationEnvironment)
            throws
            ConfigurationException {
        // Both flags are read from the raw configuration through BooleanPropertyValueReader rather
        // than from the fields, because this static check runs without an instance.
        boolean autoSelectSingleNumber = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, AUTO_SELECT_SINGLE_NUMBER, env, context);
        boolean chooseLastNumberAutomatically = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, CHOOSE_LAST_NUMBER_AUTOMATICALLY, env,
                context);
        // Only one combination fails: autoSelectSingleNumber false with
        // chooseLastNumberAutomatically true. With the defaults (true and false) the check passes,
        // and setting both to true also passes. A failure is reported against the
        // autoSelectSingleNumber property.
        if (!autoSelectSingleNumber && chooseLastNumberAutomatically) {
            throw new PropertyConstraintViolationException(AUTO_SELECT_SINGLE_NUMBER, config, env, context,
                    String.format("It is not possible to disable '%s' if '%s' is enabled.", AUTO_SELECT_SINGLE_NUMBER_DISPLAY_NAME,
                            CHOOSE_LAST_NUMBER_AUTOMATICALLY_DISPLAY_NAME));
        }
    }

    @AfterConfigActivation
    void initializeBasicSettings() {
        // Builds the settings through PluginPropertyBuilderInitializer and copies six values from
        // the global settings. The default country code is reduced to its code, so
        // getDefaultCountryCode must return a non-null value here.
        initializedBasicMtanSettings = PluginPropertyBuilderInitializer.pluginBuilder(BasicMtanSettings.BasicMtanSettingsBuilder.class)
                .mtanHandler(mtanSettings.getMtanHandler())
                .smsGateway(mtanSettings.getSmsGateway())
                .originator(mtanSettings.getOriginatorName())
                .defaultCountryCode(mtanSettings.getDefaultCountryCode().getCode())
                .useFlashMessages(mtanSettings.isUseFlashMessages())
                .visiblePhoneNumberDigits(mtanSettings.getVisiblePhoneNumberDigits())
                .build();
    }

    @Override
    public BasicMtanSettings getBasicSettings() {
        return initializedBasicMtanSettings;
    }

    public MtanSettings getMtanSettings() {
        return mtanSettings;
    }

    @Override
    public boolean isAutoSelectSingleNumber() {
        return autoSelectSingleNumber;
    }
}
