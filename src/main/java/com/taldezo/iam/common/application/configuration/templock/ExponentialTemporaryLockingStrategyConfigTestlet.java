/*
 * Builds the exponential strategy from the values currently entered in the configuration, so the
 * inherited performTest can list projected lock durations before anything is saved. It reads the
 * three properties by the name constants the config class exposes. It then fills a config through
 * the plugin builder and wraps that config in the strategy.
 */
package com.taldezo.iam.common.application.configuration.templock;

import com.taldezo.iam.common.domain.model.templock.ExponentialTemporaryLockingStrategy;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.DoublePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.IntegerPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

public class ExponentialTemporaryLockingStrategyConfigTestlet
        extends TemporaryLockingStrategyConfigTestlet {

    @Override
    protected ExponentialTemporaryLockingStrategy createStrategyUnderTest(
            PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        // The readers look up each property by name in the given configuration, environment and
        // context. Any constraint or type error they raise leaves this method under the declared
        // exceptions.
        Integer baseDurationMs =
                IntegerPropertyValueReader.effectiveIntegerConfigValue(
                        config,
                        ExponentialTemporaryLockingStrategyConfig.BASE_DURATION_MS_FIELD,
                        env,
                        context);
        Double exponentialFactor =
                DoublePropertyValueReader.effectiveDoublePropertyValue(
                        config,
                        ExponentialTemporaryLockingStrategyConfig.EXPONENTIAL_FACTOR_FIELD,
                        env,
                        context);
        Integer additionalDurationMs =
                IntegerPropertyValueReader.effectiveIntegerConfigValue(
                        config,
                        ExponentialTemporaryLockingStrategyConfig.ADDITIONAL_DURATION_MS_FIELD,
                        env,
                        context);
        // The boxed Integer and Double values are unboxed into the builder's primitive fields.
        ExponentialTemporaryLockingStrategyConfig strategyConfig =
                PluginPropertyBuilderInitializer.pluginBuilder(
                                ExponentialTemporaryLockingStrategyConfig
                                        .ExponentialTemporaryLockingStrategyConfigBuilder.class)
                        .baseDurationMs(baseDurationMs)
                        .exponentialFactor(exponentialFactor)
                        .additionalDurationMs(additionalDurationMs)
                        .build();

        // The strategy is built the same way getLogic builds it, so the preview uses the same
        // logic as the running configuration.
        return new ExponentialTemporaryLockingStrategy(strategyConfig);
    }
}
