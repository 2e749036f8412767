/*
 * Configures a task whose logic is a TokenTask built around the logic of the nested strategy
 * config, so the choice of strategy config sets what the task does. Instances come from the
 * builder or the constructors, and there are no setters.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.token;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.TaskConfig;
import com.taldezo.iam.servicecontainer.api.application.configuration.task.token.TokenTaskStrategyConfig;
import com.taldezo.iam.servicecontainer.app.domain.model.task.token.TokenTask;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Task that iterates over tokens and handles them according to the configured strategy.
 */
@Plugin(displayName = "Token Task", description = "Task that iterates over tokens and handles them according to the configured strategy.")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class TokenTaskConfig implements TaskConfig {

    /**
     * This is required, but the builder or the no-args constructor leaves it null if it is not
     * set.
     */
    @PluginProperty(description = "Strategy that defines the subset of tokens to be handled and how tokens should be handled. Additionally, it may define any required pre and postprocessing before and after iterating over tokens.", optional = false)
    private TokenTaskStrategyConfig strategy;

    @Override
    public TokenTask<?> getLogic() {
        // A fresh strategy logic is created on every call. A null strategy makes this throw
        // NullPointerException.
        return new TokenTask<>(strategy.getLogic());
    }
}
