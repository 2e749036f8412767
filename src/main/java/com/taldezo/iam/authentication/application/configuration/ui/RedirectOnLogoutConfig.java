/*
 * Configures the OnLogoutConfig variant that redirects after logout. Its single target property
 * defaults to a login page target, and Lombok supplies the getter, the constructors and a builder
 * that supports toBuilder copies.
 */
package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.flow.ui.application.configuration.LoginPageTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.OnLogoutConfig;
import com.taldezo.iam.flow.ui.application.configuration.RedirectTargetConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Plugin(
		description = "Performs a redirect after the logout."
)
public class RedirectOnLogoutConfig implements OnLogoutConfig {
	/**
	 * The property is optional. When it is not configured, the plugin framework applies
	 * LoginPageTargetConfig as the default, so after logout the redirect goes to the login page.
	 */
	@PluginProperty(
			description = "The target to redirect to after a logout.",
			optional = true,
			defaultValue = LoginPageTargetConfig.class
	)
	private RedirectTargetConfig target;
}
