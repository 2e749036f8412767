/*
 * Declares the configuration plugin for the temporary locking processor, with a display-name
 * constant and one shared instance built at class initialization. Unlike its final sibling
 * configs, this class is not declared final.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Temporary Locking Processor",
        description = "Processor to perform Temporary Locking: blocks requests for temporarily locked users " +
                "and adds Temporary Locking information to failed step results.")
@Builder
@NoArgsConstructor
public class TemporaryLockingProcessorConfig implements FlowProcessorConfig {

    public static final String TEMPORARY_LOCKING_PROCESSOR_DISPLAY_NAME = "Temporary Locking Processor";

    /**
     * Built via PluginPropertyBuilderInitializer from the Lombok-generated builder class; because
     * the class has no fields, the instance carries no settings.
     */
    public static final TemporaryLockingProcessorConfig TEMPORARY_LOCKING_PROCESSOR_CONFIG = PluginPropertyBuilderInitializer.builder(TemporaryLockingProcessorConfigBuilder.class)
            .build();
}
