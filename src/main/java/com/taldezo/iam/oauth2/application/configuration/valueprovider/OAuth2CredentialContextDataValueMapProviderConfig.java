/*
 * Declares a plugin with no properties that selects, as a value map, the context data of an OAuth
 * 2.0 or OpenID Connect credential; any behaviour comes from whatever handles this configuration
 * type.
 */
package com.taldezo.iam.oauth2.application.configuration.valueprovider;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the builder and no-argument constructor, and the plugin is offered only under
 * the "OAuthClient" module affiliation.
 */
@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Plugin(description =
		"Provides all context data of the OAuth 2.0 / OpenId Connect credential that may have been used for authentication. " +
		"The credential contains all resources from the resource requests (in case of OpenID connect, additionally the ID Token resources), that were configured in " +
		"the client settings.",
		displayName = OAuth2CredentialContextDataValueMapProviderConfig.OAUTH2_CREDENTIAL_CONTEXT_DATA_MAP_PROVIDER_DISPLAY_NAME)
public class OAuth2CredentialContextDataValueMapProviderConfig implements ValueMapProviderConfig {

	/**
	 * Public so the annotation can refer to it as its display name.
	 */
	public static final String OAUTH2_CREDENTIAL_CONTEXT_DATA_MAP_PROVIDER_DISPLAY_NAME = "OAuth 2.0 Credential Context Data Map";
}
