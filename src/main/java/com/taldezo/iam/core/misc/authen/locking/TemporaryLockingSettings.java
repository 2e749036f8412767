/*
 * Holds the delays applied after failed logins and between login steps, as annotated properties
 * that the plugin framework reads, checks against their ranges and documents. getCalculator turns
 * the base duration, exponential factor and linear increment of an instance into a new calculator.
 * The nested testlet and requiresUserPersister work from a raw PluginConfiguration instead,
 * reading each value by the field-name constants below. The testlet passes the values to the
 * calculator's static computeDelay and hands the result to TemporaryLockingTestletHelper, which
 * renders the projected delays as text.
 */
package com.taldezo.iam.core.misc.authen.locking;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.DoublePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;

/**
 * Plugin settings to configure temporary user locking.
 */
@Plugin(
        description = "These settings configure temporary user locking. "
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TemporaryLockingSettings {

    /**
     * Base delay in milliseconds, at least 1 and 3000 when unset; getCalculator turns it into the
     * calculator's initial login delay.
     */
    @IntegerProperty(
            minValue = 1,
            optional = true,
            exampleValues = {500, 3000, 5000},
            defaultValue = 3000,
            displayName = "Base Duration [ms]",
            description = "After an unsuccessful login a delay of a certain amount of time is produced to make "
                    + "brute-force-attacks more difficult. "
                    + "This setting defines the number of milliseconds to wait before showing the login page again "
                    + "after an unsuccessful login.")
    @TestletProperty(
            buttonToolTip = "Show the resulting delays",
            testletClass = TemporaryLockingSettingsTestlet.class)
    private int baseDurationInMs;

    /**
     * Key used to read the base duration from a PluginConfiguration; it spells the field name
     * above, so the two must be renamed together.
     */
    private static final String BASE_DURATION_FIELD = "baseDurationInMs";

    /**
     * Multiplier between 1.0 and 1000.0, 1.0 when unset; it is handed to the calculator unchanged
     * and has no getter of its own.
     */
    @DoubleProperty(
            optional = true,
            minValue = 1.0,
            maxValue = 1000.0,
            exampleValues = {1d, 1.5d, 2d},
            defaultValue = 1.0,
            displayName = "Exponential Factor",
            description =
                    "If this property has a value greater than 1 then the delay after failed logins is increased "
                            + "with every failed login (per user): "
                            + "After the first failed login, the delay is as specified by property <i>Base Duration</i>. "
                            + "After the second failure, the delay is multiplied by the factor specified by this "
                            + "property, after the third it is again multiplied by this factor etc. "
                            + "After n failed logins, the delay is "
                            + "<p><b>(<i>Base Duration</i>) * (<i>Exponential Factor</i>)^(n-1)</b> + "
                            + "(<i>Additional Duration</i>)*(n-1)</p>"
                            + "Example: If the exponential factor is 2.0, then the delay is doubled with every failed login. "
                            + "Note that this property can be combined with property <i>Additional Duration</i>.")
    private double exponentialLockoutFactor;
    /**
     * Key for the exponential factor in the testlet and in requiresUserPersister; it must keep
     * matching the field name.
     */
    private static final String EXPONENTIAL_LOCKOUT_FACTOR_FIELD = "exponentialLockoutFactor";

    /**
     * Despite the name, this is a millisecond amount, at least 0 and 0 when unset; it is passed
     * unchanged to the calculator as its linear lockout factor.
     */
    @IntegerProperty(
            minValue = 0,
            optional = true,
            exampleValues = {0, 1000, 2000},
            defaultValue = 0,
            displayName = "Additional Duration (in ms)",
            description =
                    "If this property has a value greater than 0 (zero) then the delay after failed logins is increased "
                            + "with every failed login (per user): "
                            + "After the first failed login, the delay is as specified by property <i>Base Duration</i>. "
                            + "After the second failure, the amount of  milliseconds specified by this property is added. "
                            + "It is again added after the third failed login, etc. "
                            + "After n failed logins, the delay is (in milliseconds):"
                            + "<p>(<i>Base Duration</i>) * (<i>Exponential Factor</i>)^(n-1) + "
                            + "<b>(<i>Additional Duration</i>)*(n-1)</b> &ndash; "
                            + "<i>Notice that the first part is always &gt;=(Base Duration)</i></p> "
                            + "Note that this property can be combined with property <i>Exponential Factor</i>.")
    private int linearLockoutFactor;

    /**
     * Key for the linear increment, read in both static paths; it must keep matching the field
     * name.
     */
    private static final String LINEAR_LOCKOUT_FACTOR_FIELD = "linearLockoutFactor";

    /**
     * Threshold in milliseconds, 0 when unset; it takes no part in the calculator and is only
     * exposed through its getter.
     */
    @IntegerProperty(
            minValue = 0,
            optional = true,
            exampleValues = {0, 2000, 5000},
            defaultValue = 0,
            description =
                    "If the exponential factor is used, long delays may arise which may result in connection timeouts if "
                            + "the response is just held back. "
                            + "Therefore it makes sense to display a message to the user if a certain amount of delay is exceeded. "
                            + "This property specifies the threshold for this delay in milliseconds. "
                            + "If the login failure delay is longer than the value of this property, "
                            + "a message is displayed to the user rather than blocking the request. "
                            + "No value or a value of zero disables this feature.")
    private int lockoutMessageThreshold;

    /**
     * Pause in milliseconds between authentication steps, 500 when unset; like the threshold, it
     * is independent of the failed-login calculator.
     */
    @IntegerProperty(
            minValue = 0,
            optional = true,
            exampleValues = {0, 500, 1000},
            defaultValue = 500,
            description = "<p>Delays responses to the client when asking for another authentication step (e.g. OTP after "
                    + "entering username and password) for the specified number of milliseconds.</p>"
                    + "<p>Enhances security because it makes it impossible for an attacker to tell whether the first factor "
                    + "was wrong or correct based on timing.</p>"
                    + "<p>Choose a value larger than the slowest expected response from the system checking the first factor.</p>"
    )
    private int delayBetweenLoginSteps;

    public int getDelayBetweenLoginSteps() {
        return delayBetweenLoginSteps;
    }

    public int getBaseDurationInMs() {
        return baseDurationInMs;
    }

    public int getLockoutMessageThreshold() {
        return lockoutMessageThreshold;
    }

    /**
     * A fresh calculator is built on every call from the current field values. For example, a base
     * of 3000 becomes an initial delay of Duration.ofMillis(3000), which is 3 seconds.
     */
    public ExponentialTemporaryLockingCalculator getCalculator() {
        return ExponentialTemporaryLockingCalculator.builder()
                .initialLoginDelay(Duration.ofMillis(baseDurationInMs))
                .exponentialLockoutFactor(exponentialLockoutFactor)
                .linearLockoutFactor(linearLockoutFactor)
                .build();
    }

    /**
     * Previews the delays for the values being configured; it reads them from the
     * PluginConfiguration passed in rather than from a TemporaryLockingSettings instance.
     */
    public static class TemporaryLockingSettingsTestlet implements Testlet {

        @Override
        public TestletResult performTest(
                PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
                throws PropertyConfigurationException {

            // Each value is looked up by its key constant, so these three reads depend on the
            // constants matching the annotated fields.
            Integer initialLoginDelay =
                    IntegerPropertyValueReader.effectiveIntegerConfigValue(
                            config, BASE_DURATION_FIELD, env, context);
            Double exponentialLockoutFactor =
                    DoublePropertyValueReader.effectiveDoublePropertyValue(
                            config, EXPONENTIAL_LOCKOUT_FACTOR_FIELD, env, context);
            Integer linearLockoutFactor =
                    IntegerPropertyValueReader.effectiveIntegerConfigValue(
                            config, LINEAR_LOCKOUT_FACTOR_FIELD, env, context);

            // Maps a failed-login count i to its delay through the same static computeDelay for
            // each count; the helper decides which counts are sampled.
            String message =
                    TemporaryLockingTestletHelper.getProjectedDelaysMessage(
                            i ->
                                    ExponentialTemporaryLockingCalculator.computeDelay(
                                            i,
                                            Duration.ofMillis(initialLoginDelay),
                                            exponentialLockoutFactor,
                                            linearLockoutFactor));

            // The result is reported as successful for any values read; the projected delays
            // travel in the message.
            return new TestletResult(
                    TestletResult.TestResult.SUCCESSFUL, "Temporary Locking Settings", message);
        }

        @Override
        public TestletType getType() {
            // Marks this testlet as one that produces a result for display.
            return TestletType.RESULT;
        }

        @Override
        public boolean areRequiredPropertiesConfigured(
                PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
            // Reports the required properties as present for any configuration, environment and
            // context.
            return true;
        }

        @Override
        public String getRequiredPropertiesMissingMessage() {
            // Fixed text for the case where required properties are reported missing.
            return "Please configure all mandatory properties.";
        }
    }

    /**
     * Decides from a raw configuration whether the lock timeout depends on the user, by building a
     * calculator from only the exponential factor and the linear increment and asking it.
     */
    public static boolean requiresUserPersister(
            PluginConfiguration tempLockingConfig, ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {

        // With no configuration, the answer is false and no property is read.
        if (tempLockingConfig == null) {
            return false;
        }

        ExponentialTemporaryLockingCalculator calculator =
                ExponentialTemporaryLockingCalculator.builder()
                        .exponentialLockoutFactor(DoublePropertyValueReader.effectiveDoublePropertyValue(
                                tempLockingConfig, EXPONENTIAL_LOCKOUT_FACTOR_FIELD, env, context))
                        .linearLockoutFactor(IntegerPropertyValueReader.effectiveIntegerConfigValue(
                                tempLockingConfig, LINEAR_LOCKOUT_FACTOR_FIELD, env, context))
                        .build();
        // The answer comes from the calculator's own check on the two values set above.
        return calculator.isLockTimeoutUserDependent();
    }
}
