/*
 * Plugin configuration, licensed only for the SamlIdp and SamlSp modules, that holds the fallback
 * redirect target for the UI logout during SAML2 single logout. Lombok generates a builder and
 * both constructors, so the single field can be set through the builder or the all-args
 * constructor, or left null by the no-args constructor. The plugin property declares
 * ShowLogoutDisclaimerPageConfig as its default and marks the field optional.
 */
package com.taldezo.iam.login.rest.application.configuration.ui.authentication.logout;

import com.taldezo.iam.flow.ui.application.configuration.OnLogoutConfig;
import com.taldezo.iam.flow.ui.application.configuration.ShowLogoutDisclaimerPageConfig;
import com.taldezo.iam.flow.ui.application.configuration.UriConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
		displayName = "SAML2 Single-Logout Config",
		description = """
				Configures the redirect behavior for single logout on SAML IDPs and SPs."""
)
@PluginLicenseRestriction(moduleAffiliation = {"SamlIdp", "SamlSp"})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class Saml2SingleLogoutConfig implements OnLogoutConfig {

	@PluginProperty(
			displayName = "Default Target URI",
			description = """
					The URI to be redirected in either of the following cases:
					<ul>
						<li>No Location parameter is present on the request to the UI logout URI</li>
						<li>The Location parameter does not conform to the expected format for 'SP-initiated Single-Logout' or
						'IdP-initiated Single-Logout'</li>
					</ul>
					<p>
						As a consequence, this URI will be redirected to in all scenarios except an 'SP-initiated Single-Logout'
						or 'IdP-initiated Single-Logout' on a valid SAML session.
					</p>
					""",
			defaultValue = ShowLogoutDisclaimerPageConfig.class,
			optional = true
	)
	private UriConfig defaultTargetUri;

	// Returns the field exactly as stored, which is null after the no-args constructor or a
	// builder call that never set it, because this getter applies no default of its own.
	public UriConfig getDefaultTargetUri() {
		return defaultTargetUri;
	}

}
