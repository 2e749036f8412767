/*
 * Converts the OIDC session management configuration into runtime settings, copying the debug flag
 * and mapping the SameSite policy by constant name; valueOf throws IllegalArgumentException if a
 * config constant has no counterpart.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.settings;

import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.application.configuration.OpenIDConnectSessionManagementConfig;

public final class OpenIDConnectSessionManagementSettingsFactory {

	private OpenIDConnectSessionManagementSettingsFactory() {
	}

	public static OpenIdConnectSessionManagementSettings oidcSessionManagementSettings(
			OpenIDConnectSessionManagementConfig config) {
		return new OpenIdConnectSessionManagementSettings(
				OpenIdConnectSessionManagementSettings.SessionManagementSameSitePolicy.valueOf(config.getSameSitePolicy().name()),
				config.isDebug());
	}

}
