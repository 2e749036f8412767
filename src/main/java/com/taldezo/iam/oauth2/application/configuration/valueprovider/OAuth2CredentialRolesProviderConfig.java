/*
 * Declares a plugin with no properties that selects, as a role provider, the roles gathered on an
 * OAuth 2.0 or OpenID Connect credential during authentication; the roles are produced by whatever
 * handles this configuration type.
 */
package com.taldezo.iam.oauth2.application.configuration.valueprovider;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Role Provider for OAuth 2.0 / OpenID Connect roles.
 */
@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Plugin(description =
		"Provides all roles of the OAuth 2.0 / OpenID Connect credential that have been collected during authentication. " +
		"The credential contains all mapped data from the resource requests (in case of OpenID Connect, additionally the ID " +
		"Token resources), that were configured in the client settings.",
		displayName = OAuth2CredentialRolesProviderConfig.OAUTH2_CREDENTIAL_ROLES_PROVIDER
)
public final class OAuth2CredentialRolesProviderConfig implements RoleProviderConfig {

	/**
	 * Public constant used as the plugin's display name in the annotation above.
	 */
	public static final String OAUTH2_CREDENTIAL_ROLES_PROVIDER = "OAuth 2.0 Credential Roles Provider";
}
