/*
 * Requires that a grant-type list in the metadata includes authorization code. Other listed grant
 * types are ignored, and no warning is raised for them.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.util.List;
import java.util.Set;

/**
 * OpenID Connect grant types configuration.
 * 
 */
public final class OpenIDConnectConfigurationGrantTypes implements OpenIDConnectConfiguration {

	static final String GRANT_TYPES_CONFIGURATION_NAME = "grant types";

	private static final Set<GrantType> COMPATIBLE_GRANT_TYPES = ImmutableSet.of(GrantType.AUTHORIZATION_CODE);

	@Override
	public String getName() {
		return GRANT_TYPES_CONFIGURATION_NAME;
	}

	@Override
	public OpenIDConnectCompatibilityResult validate(OIDCProviderMetadata providerMetadata) {
		List<GrantType> grantTypes = providerMetadata.getGrantTypes();
		if (grantTypes == null) {
			// When omitted, the advertised grant types default to authorization code and implicit.
			return OpenIDConnectCompatibilityResult.SUCCESS;
		}
		// Duplicates are dropped by the set conversion, and an empty list gives an empty
		// intersection. For example, [client_credentials, refresh_token] shares nothing with the
		// compatible set, so the result is an incompatibility.
		Set<GrantType> intersection = Sets.intersection(COMPATIBLE_GRANT_TYPES, Sets.newHashSet(grantTypes));
		if (intersection.isEmpty()) {
			return OpenIDConnectCompatibilityResult.withIncompatibility(
					new OpenIDConnectIncompatibilityNoneFoundValuesSupported<>(this, COMPATIBLE_GRANT_TYPES, grantTypes));
		}
		return OpenIDConnectCompatibilityResult.SUCCESS;
	}
}
