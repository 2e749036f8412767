/*
 * Configures the processor that checks the UI tenant ID rules in order, sets the tenant ID from
 * the first rule that is satisfied, and leaves it unset when no rule matches; because it has no
 * properties, one shared instance is created in advance.
 */
package com.taldezo.iam.flow.shared.application.configuration.uitenantid;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = SetUiTenantIdProcessorConfig.SET_UI_TENANT_ID_PROCESSOR_DISPLAY_NAME,
        description = "This processor evaluates the UI Tenant ID rules configured in the Loginapp UI Settings in order and sets the\n" +
                "UI Tenant ID to the value provided by the first rule that is satisfied. If no rule is satisfied (or no rule is\n" +
                "configured), the UI Tenant ID is not set."
)
@Builder
@NoArgsConstructor
public final class SetUiTenantIdProcessorConfig implements FlowProcessorConfig {

    public static final String SET_UI_TENANT_ID_PROCESSOR_DISPLAY_NAME = "Set UI Tenant ID Processor";

    /**
     * Created once when the class initializes, through PluginPropertyBuilderInitializer and the
     * builder class that Lombok generates; there are no fields to set, so build() is called right
     * away.
     */
    public static final SetUiTenantIdProcessorConfig SET_UI_TENANT_ID_PROCESSOR_CONFIG =
            PluginPropertyBuilderInitializer.builder(SetUiTenantIdProcessorConfigBuilder.class)
                    .build();

}
