/*
 * Holds the three tunable values of the exponential temporary locking strategy as plugin
 * properties, each with its own range, declared default and help text. getLogic passes the whole
 * object to ExponentialTemporaryLockingStrategy, which reads the values from it. The
 * package-private name constants give the preview testlet in this package the property names it
 * needs to read the current, unsaved values. Per the plugin description, the lock after n failures
 * is base * factor^(n-1) + additional * (n-1); with the declared defaults 3000, 2 and 0 that gives
 * 3000, 6000 and 12000 ms for n = 1, 2, 3.
 */
package com.taldezo.iam.common.application.configuration.templock;

import com.taldezo.iam.common.api.application.configuration.locking.TemporaryLockingStrategyConfig;
import com.taldezo.iam.common.api.domain.model.locking.TemporaryLockingStrategy;
import com.taldezo.iam.common.domain.model.templock.ExponentialTemporaryLockingStrategy;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.DoubleProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Exponential Temporary Locking Strategy",
        description =
                "A Temporary Locking strategy with a duration based on an exponential or linear formula. The lock duration after <i>n</i> failed attempts is calculated as follows:"
                        + "<p><i>Duration = (Base Duration) * (Exponential Factor) ^ (n - 1) + (Additional Duration) * (n - 1)</i></p>"
                        + "Note that the first addend is always greater than <i>Base Duration</i><br/>")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ExponentialTemporaryLockingStrategyConfig implements TemporaryLockingStrategyConfig {

    /**
     * Lock length after the first failure; 0 is the lowest accepted value. The testlet annotation
     * puts a preview button on this property that lists the durations the current settings
     * produce.
     */
    @IntegerProperty(
            displayName = "Base Duration (in ms)",
            description =
                    "The duration (in milliseconds) a user is locked out after exactly one failed authentication attempt.",
            optional = true,
            exampleValues = {500, 3000, 5000},
            minValue = 0,
            defaultValue = 3000)
    @TestletProperty(
            testletClass = ExponentialTemporaryLockingStrategyConfigTestlet.class,
            buttonToolTip = "Show the resulting durations")
    private int baseDurationMs;

    /**
     * The testlet passes this string as the property name when it reads the value, so it has to
     * stay equal to the field name.
     */
    static final String BASE_DURATION_MS_FIELD = "baseDurationMs";

    /**
     * Per the described formula, a minimum of 1.0 means this term never shrinks as failures grow.
     * For example, base 3000 with factor 1.5 gives 3000 * 1.5^2 = 6750 ms at n = 3.
     */
    @DoubleProperty(
            displayName = "Exponential Factor",
            description =
                    "Factor that is multiplied to <i>Base Duration</i> with each failed attempt. If set to 1.0, the duration only grows linearly with the number of failed attempts."
                            + "<br/>After one failed attempt, <i>Base Duration</i> is used."
                            + " After two failed attempts, <i>Base Duration</i> is multiplied with this factor."
                            + " After three failed attempts, this factor is multiplied once more."
                            + " For example, if the factor is 2.0, the duration is doubled with every failed attempt."
                            + "<br/>Note that this property can be combined with <i>Additional Duration</i>."
                            + " See the plugin description for the overall formula.",
            optional = true,
            exampleValues = {1.0, 1.5, 2.0},
            minValue = 1.0,
            maxValue = 1000f,
            defaultValue = 2)
    private double exponentialFactor;

    static final String EXPONENTIAL_FACTOR_FIELD = "exponentialFactor";

    /**
     * With base 3000, factor 1.0 and 1000 here, the formula gives 3000, 4000 and 5000 ms for n =
     * 1, 2, 3. With factor 2.0 instead, n = 3 gives 12000 + 2000 = 14000 ms.
     */
    @IntegerProperty(
            displayName = "Additional Duration (in ms)",
            description =
                    "Duration (in milliseconds) that is added to <i>Base Duration</i> with each failed attempt. It has an effect if greater than 0 ms."
                            + "<br/>After one failed attempt, <i>Base Duration</i> is used."
                            + " After two failed attempts, the additional duration is added to <i>Base Duration</i>."
                            + " After three failed attempts, the additional duration is added once more."
                            + "<br/>Note that this property can be combined with <i>Exponential Factor</i>."
                            + " See the plugin description for the overall formula.",
            optional = true,
            exampleValues = {0, 1000, 2000},
            minValue = 0,
            defaultValue = 0)
    private int additionalDurationMs;

    static final String ADDITIONAL_DURATION_MS_FIELD = "additionalDurationMs";

    @Override
    public TemporaryLockingStrategy getLogic() {
        // Each call builds a new strategy instance around this config.
        return new ExponentialTemporaryLockingStrategy(this);
    }
}
