/*
 * Declares the configuration plugin for the processor that resets a user's unlock attempts after a
 * successful login, with a display-name constant and one shared instance.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Unlock Attempts Reset Processor",
        description = "Processor to reset the unlock attempts of the user in the event of a successful login.")
@Builder
@NoArgsConstructor
public class UnlockAttemptsResetProcessorConfig implements FlowProcessorConfig {

    public static final String UNLOCK_ATTEMPTS_RESET_PROCESSOR_DISPLAY_NAME = "Unlock Attempts Reset Processor";

    /**
     * Initialized once with the class from the Lombok builder class passed to
     * PluginPropertyBuilderInitializer; the config has no fields, so there are no options to set.
     */
    public static final UnlockAttemptsResetProcessorConfig UNLOCK_ATTEMPTS_RESET_PROCESSOR_CONFIG = PluginPropertyBuilderInitializer.builder(UnlockAttemptsResetProcessorConfigBuilder.class).build();
}
