/*
 * Plugin configuration holding the list of protected self-service flows, which must contain at
 * least one flow.
 */
package com.taldezo.iam.selfservice.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.selfservice.application.configuration.flow.CustomProtectedSelfServiceFlowConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Lombok generates a builder whose flow(...) adds one entry and flows(...) adds many; the
 * no-argument constructor leaves the list null.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Protected Self-Service Flows",
        description = "Settings for flow-based protected self-services via REST.")
public final class ProtectedSelfServiceFlowsConfig {

    // The UI and user store validators look the list up under the name "flows".
    @Getter
    @PluginListProperty(description = "The list of available protected self-service flows.",
            minElements = 1,
            optional = false)
    @Singular("flow")
    private List<CustomProtectedSelfServiceFlowConfig> flows;
}
