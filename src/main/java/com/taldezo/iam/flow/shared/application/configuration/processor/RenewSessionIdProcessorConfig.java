/*
 * Gives the session ID renewal processor its plugin metadata and one shared, property-free
 * instance built through the framework's plugin builder.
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

/**
 * The displayName must point at a constant. The description states when renewal happens: after a
 * successful step, or after a step that provides tags.
 */
@Plugin(
        displayName = RenewSessionIdProcessorConfig.RENEW_SESSION_ID_PROCESSOR_DISPLAY_NAME,
        description = "To prevent session fixation attacks, this processor renews the session id if a flow step is successful or provides tags."
)
@Getter
@NoArgsConstructor
@Builder
@FieldDefaults(level = PRIVATE)
public class RenewSessionIdProcessorConfig implements FlowProcessorConfig {

    public static final String RENEW_SESSION_ID_PROCESSOR_DISPLAY_NAME = "Renew Session ID Processor";

    /**
     * The builder has nothing to set, so build() is called straight away.
     */
    public static final RenewSessionIdProcessorConfig RENEW_SESSION_ID_PROCESSOR = PluginPropertyBuilderInitializer.pluginBuilder(RenewSessionIdProcessorConfigBuilder.class)
            .build();
}
