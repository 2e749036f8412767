/*
 * Plugin configuration that names the user self-registration flow a redirect should lead to, by
 * flow ID only. It implements both PublicFlowRedirectTargetConfig and
 * OnCompletedRedirectTargetConfig, so the same entry can be chosen wherever either kind of
 * redirect target is accepted. Lombok generates the getter for flowId, the builder and both
 * constructors.
 */
package com.taldezo.iam.userselfreg.application.configuration.ui;

import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.ui.application.configuration.OnCompletedRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicFlowRedirectTargetConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Redirects to a user self-registration flow; UserSelfRegFlowRedirectTarget is its logic.
 */
@Plugin(
        displayName = "User Self-Registration Flow Redirect",
        description = "Redirects to a user self-registration flow."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserSelfRegFlowRedirectTargetConfig implements PublicFlowRedirectTargetConfig,
        OnCompletedRedirectTargetConfig {

    /**
     * Mandatory; nothing in this class checks that the flow exists.
     */
    @PluginProperty(
            displayName = "Flow ID",
            description = "ID of the user self-registration flow to which a redirect should be performed. "
                    + "Make sure that a UI is configured for this flow.",
            optional = false)
    private FlowIdConfig flowId;

}
