/*
 * Checks that the metadata gives an authorization endpoint. If none is given, the result is an
 * incompatibility naming this check; otherwise it is SUCCESS.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;

/**
 * OpenID Connect authorization endpoint uri configuration.
 * 
 */
public final class OpenIDConnectConfigurationAuthorizationURI implements OpenIDConnectConfiguration {

	static final String AUTHORIZATION_ENDPOINT_URI_CONFIGURATION_NAME = "authorization endpoint uri";

	@Override
	public String getName() {
		return AUTHORIZATION_ENDPOINT_URI_CONFIGURATION_NAME;
	}

	@Override
	public OpenIDConnectCompatibilityResult validate(OIDCProviderMetadata providerMetadata) {
		URI authorizationEndpointURI = providerMetadata.getAuthorizationEndpointURI();
		// Only presence is tested; any non-null URI passes.
		if (authorizationEndpointURI == null) {
			return OpenIDConnectCompatibilityResult
					.withIncompatibility(new OpenIDConnectIncompatibilityMissingConfiguration(this));
		}
		return OpenIDConnectCompatibilityResult.SUCCESS;
	}
}
