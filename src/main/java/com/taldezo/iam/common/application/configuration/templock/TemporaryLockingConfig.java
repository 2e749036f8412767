/*
 * Top-level temporary locking plugin with one mandatory property: the strategy that turns a count
 * of failed attempts into a lock duration. It holds no logic of its own; all calculation comes
 * from whichever strategy configuration is chosen.
 */
package com.taldezo.iam.common.application.configuration.templock;

import com.taldezo.iam.common.api.application.configuration.locking.TemporaryLockingStrategyConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Temporary Locking",
        description =
                "<p>Lock out users temporarily after unsuccessful authentication attempts, typically for increasingly longer durations until successful authentication is achieved.</p>"
                        + "<p>Note that Temporary Locking is only applied in authentication flows where the \"Temporary Locking Processor\" is configured.</p>")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TemporaryLockingConfig {

    /**
     * The property type is the interface, so any TemporaryLockingStrategyConfig implementation can
     * be chosen here, the exponential one included. Because the property is not optional, a
     * strategy has to be set.
     */
    @PluginProperty(
            displayName = "Strategy",
            description =
                    "Strategy to calculate the duration of the user lock depending on the number of failed attempts."
                            + "<p><b>Note:</b> Changing these settings may affect the duration of currently active temporary locks.</p>",
            optional = false)
    private TemporaryLockingStrategyConfig temporaryLockingStrategyConfig;
}
