package com.taldezo.iam.flow.ui.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

/**
 * Redirect to the login page of the Loginapp UI.
 */
@Plugin(
        displayName = "Login Page",
        description = "Redirects to the login page of the Loginapp UI."
)
public class LoginPageTargetConfig implements RedirectTargetConfig, UriConfig {
}
