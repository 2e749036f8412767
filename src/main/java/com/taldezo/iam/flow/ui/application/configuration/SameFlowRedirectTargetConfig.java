package com.taldezo.iam.flow.ui.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

/**
 * Redirect that starts the current flow again.
 */
@Plugin(
        displayName = "Same Flow Redirect",
        description = "Redirects to the start of the same flow."
)
public class SameFlowRedirectTargetConfig implements PublicFlowRedirectTargetConfig {
}
