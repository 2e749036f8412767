/*
 * Base preview testlet that lists projected lock durations for a strategy. The public performTest
 * asks the subclass to build a strategy from the current configuration. It then hands that
 * strategy's calculateLockoutDuration to TemporaryLockingTestletHelper, which produces the message
 * text. The result is wrapped as a successful test.
 */
package com.taldezo.iam.common.application.configuration.templock;

import com.taldezo.iam.common.api.domain.model.locking.TemporaryLockingStrategy;
import com.taldezo.iam.common.domain.model.templock.ExponentialTemporaryLockingStrategy;
import com.taldezo.iam.core.misc.authen.locking.TemporaryLockingTestletHelper;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;

public abstract class TemporaryLockingStrategyConfigTestlet implements Testlet {

    @Override
    public TestletResult performTest(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConfigurationException {

        // Exceptions from createStrategyUnderTest propagate out of this method unchanged.
        return performTest(createStrategyUnderTest(config, env, context));
    }

    private TestletResult performTest(TemporaryLockingStrategy strategy) {
        // Only the method reference is passed, so the helper decides which attempt counts are
        // projected and how the text is formatted.
        String message =
                TemporaryLockingTestletHelper.getProjectedDelaysMessage(
                        strategy::calculateLockoutDuration);

        // The result is always SUCCESSFUL and always carries the same title, whatever strategy
        // subclass is used.
        return new TestletResult(
                TestletResult.TestResult.SUCCESSFUL, "Exponential Temporary Locking Strategy", message);
    }

    /**
     * The declared return type is the exponential strategy, so every subclass must produce that
     * type.
     */
    protected abstract ExponentialTemporaryLockingStrategy createStrategyUnderTest(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException;

    /**
     * RESULT marks this testlet as one that returns a message to display.
     */
    public TestletType getType() {
        return TestletType.RESULT;
    }

    public boolean areRequiredPropertiesConfigured(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
        // Reports the required properties as configured whatever the input, because the readers in
        // createStrategyUnderTest raise their own errors.
        return true;
    }

    public String getRequiredPropertiesMissingMessage() {
        return "Please configure all mandatory properties.";
    }
}
