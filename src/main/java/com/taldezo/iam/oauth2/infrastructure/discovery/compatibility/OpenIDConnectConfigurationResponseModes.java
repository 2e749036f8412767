/*
 * Requires that a response-mode list in the metadata includes query. Other listed modes are
 * ignored, with no warning for them.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.util.List;
import java.util.Set;

/**
 * OpenID Connect response modes configuration.
 * 
 */
public final class OpenIDConnectConfigurationResponseModes implements OpenIDConnectConfiguration {

	static final String RESPONSE_MODES_CONFIGURATION_NAME = "response modes";

	private static final Set<ResponseMode> COMPATIBLE_RESPONSE_MODES = ImmutableSet.of(ResponseMode.QUERY);

	@Override
	public String getName() {
		return RESPONSE_MODES_CONFIGURATION_NAME;
	}

	@Override
	public OpenIDConnectCompatibilityResult validate(OIDCProviderMetadata providerMetadata) {
		List<ResponseMode> responseModes = providerMetadata.getResponseModes();
		if (responseModes == null) {
			// Omitted response modes default to query and fragment per OpenID Connect Discovery.
			return OpenIDConnectCompatibilityResult.SUCCESS;
		}
		// For example, [fragment, form_post] has an empty intersection and gives an
		// incompatibility. [query, fragment] gives SUCCESS.
		Set<ResponseMode> intersection = Sets.intersection(COMPATIBLE_RESPONSE_MODES, Sets.newHashSet(responseModes));
		if (intersection.isEmpty()) {
			return OpenIDConnectCompatibilityResult
					.withIncompatibility(new OpenIDConnectIncompatibilityNoneFoundValuesSupported<>(this,
							COMPATIBLE_RESPONSE_MODES, responseModes));
		}
		return OpenIDConnectCompatibilityResult.SUCCESS;
	}
}
