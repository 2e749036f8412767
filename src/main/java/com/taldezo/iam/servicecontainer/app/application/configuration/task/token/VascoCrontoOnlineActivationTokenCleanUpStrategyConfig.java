/*
 * Carries the settings for a token clean-up strategy and converts them into it. getLogic passes
 * the token data provider and a retention period to the strategy's constructor, after turning the
 * period from seconds into a Duration. Values are set through the builder or the constructors, as
 * there are no setters.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.token.TokenTaskStrategyConfig;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.VascoCrontoOnlineActivationTokenCleanUpStrategy;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.time.Duration;

/**
 * Task strategy that deletes all temporary online activation tokens which have not been consumed after a configured
 * time.
 */
@Plugin(displayName = "Vasco Cronto Online Activation Token Clean-up Strategy", description = "Task strategy that deletes all temporary online activation"
        + " tokens which have not been consumed after a configured time.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class VascoCrontoOnlineActivationTokenCleanUpStrategyConfig implements TokenTaskStrategyConfig {

    @PluginProperty(description = "The token data provider plugin is used to read all tokens to be handled by this task. Should be configured to only return the tokens that should be handled by this task.", globalPluginReference = "globalTokenDataProvider", optional = false) // NOSONAR
    TokenDataProvider tokenDataProvider;

    /**
     * The annotation states a default of 300 seconds (5 * 60) and a minimum of 1. The field itself
     * is a primitive int, so an instance from the builder or the no-args constructor that never
     * sets it holds 0.
     */
    @IntegerProperty(description = "The number of seconds to keep the temporary online activation token after its creation date.", exampleValues = {
            300, 3600}, defaultValue = 5 * 60, minValue = 1, optional = true)
    int secondsToKeepOnlineActivationToken;

    @Override
    public VascoCrontoOnlineActivationTokenCleanUpStrategy getLogic() {
        // For example, a value of 3600 becomes a Duration of one hour. Each call builds a new
        // strategy.
        return new VascoCrontoOnlineActivationTokenCleanUpStrategy(tokenDataProvider,
                Duration.ofSeconds(secondsToKeepOnlineActivationToken));
    }

}
