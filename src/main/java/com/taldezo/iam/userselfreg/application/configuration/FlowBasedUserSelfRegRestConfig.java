/*
 * Plugin configuration for flow-based user self-registration over REST, holding a required default
 * flow and a list of further flows. Lombok generates the builder and both constructors. With
 * @Singular, the builder offers flow(...) to add one entry and flows(...) to add many, and build()
 * produces an immutable list that is empty, never null, when none were added.
 */
package com.taldezo.iam.userselfreg.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.userselfreg.application.configuration.flow.UserSelfRegFlowConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Settings of the flow-based user self-registration REST endpoints: a default flow and further
 * flows that are selected by their ID. The UI validator (LoginRestUserSelfRegUiConfigValidator)
 * reads them under the names "defaultFlow" and "flows".
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Flow-Based User Self-Registration",
        description = "Settings for flow-based user self-registration via REST.")
@PluginLicenseRestriction(moduleAffiliation = "SelfRegistration")
public final class FlowBasedUserSelfRegRestConfig {

    /**
     * Marked not optional, so a configuration without a default flow is treated as incomplete by
     * the plugin framework.
     */
    @PluginProperty(description = "The self-registration flow that is used if no flow is selected.",
            optional = false)
    private UserSelfRegFlowConfig defaultFlow;

    /**
     * Only the builder guarantees a non-null list; the no-args constructor leaves this field null
     * until it is set.
     */
    @PluginListProperty(description = "Further self-registration flows that can be selected by their ID.",
            optional = true)
    @Singular("flow")
    private List<UserSelfRegFlowConfig> flows;
}
