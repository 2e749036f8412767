/*
 * Turns a count of failed logins into a lockout duration, using an exponential calculator built
 * once from the config's base duration, exponential factor and additional duration; zero failures
 * return no lockout before the calculator is consulted.
 */
package com.taldezo.iam.common.domain.model.templock;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.locking.TemporaryLockingStrategy;
import com.taldezo.iam.common.application.configuration.templock.ExponentialTemporaryLockingStrategyConfig;
import com.taldezo.iam.core.misc.authen.locking.ExponentialTemporaryLockingCalculator;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.time.Duration;

@LogicForConfig(ExponentialTemporaryLockingStrategyConfig.class)
public class ExponentialTemporaryLockingStrategy
        implements TemporaryLockingStrategy {

    private final ExponentialTemporaryLockingCalculator calculator;

    @Inject
    public ExponentialTemporaryLockingStrategy(ExponentialTemporaryLockingStrategyConfig config) {
        // The calculator is built once here and reused for every call, so the config values are
        // read only at construction.
        this.calculator = newTemporaryLockingCalculator(config);
    }

    @Override
    public Duration calculateLockoutDuration(int failedAttemptCount) {
        // A negative count throws IllegalArgumentException; zero returns Duration.ZERO without
        // calling the calculator.
        Preconditions.checkArgument(failedAttemptCount >= 0);
        if (failedAttemptCount == 0) {
            return Duration.ZERO;
        }
        return calculator.computeDelayAfterFailedLogins(failedAttemptCount);
    }

    /**
     * The base milliseconds are wrapped in a Duration, while the additional milliseconds go to the
     * linear factor as given.
     */
    private static ExponentialTemporaryLockingCalculator newTemporaryLockingCalculator(ExponentialTemporaryLockingStrategyConfig config) {
        return ExponentialTemporaryLockingCalculator.builder()
                .initialLoginDelay(Duration.ofMillis(config.getBaseDurationMs()))
                .exponentialLockoutFactor(config.getExponentialFactor())
                .linearLockoutFactor(config.getAdditionalDurationMs())
                .build();
    }
}
