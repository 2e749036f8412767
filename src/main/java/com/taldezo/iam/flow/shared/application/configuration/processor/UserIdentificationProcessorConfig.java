/*
 * Declares the plugin configuration for the processor that updates the user session after a step
 * identifies the user. The class is final and has no fields, so it is pure metadata plus one
 * shared instance built at class initialization.
 */
package com.taldezo.iam.flow.shared.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Plugin(
            displayName = UserIdentificationProcessorConfig.USER_IDENTIFICATION_PROCESSOR_DISPLAY_NAME,
            description = "Processor to update the user session and ensure consistency after a step has identified the user."
)
@Getter
@NoArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
public final class UserIdentificationProcessorConfig implements FlowProcessorConfig {

    public static final String USER_IDENTIFICATION_PROCESSOR_DISPLAY_NAME = "User Identification Processor";

    /**
     * No properties exist, so the builder is built without setting any.
     */
    public static final UserIdentificationProcessorConfig USER_IDENTIFICATION_PROCESSOR_CONFIG =
            PluginPropertyBuilderInitializer.builder(UserIdentificationProcessorConfigBuilder.class).build();

}
