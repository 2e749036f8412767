/*
 * Redirect target that names a public self-service flow by its id. Because it implements both
 * PublicFlowRedirectTargetConfig and OnCompletedRedirectTargetConfig, the same object can be
 * configured wherever either kind of redirect target is accepted.
 */
package com.taldezo.iam.publicselfservice.application.configuration.ui;

import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.ui.application.configuration.OnCompletedRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicFlowRedirectTargetConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Public Self-Service Flow Redirect",
        description = "Redirects to a public self-service flow."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PublicSelfServiceFlowRedirectTargetConfig implements PublicFlowRedirectTargetConfig,
        OnCompletedRedirectTargetConfig {

    @PluginProperty(
            displayName = "Flow ID",
            description = "ID of the public self-service flow to which a " +
            "redirect should be performed. Make sure that a " +
            "UI is configured for this flow.",
            optional = false)
    private FlowIdConfig flowId;

}
