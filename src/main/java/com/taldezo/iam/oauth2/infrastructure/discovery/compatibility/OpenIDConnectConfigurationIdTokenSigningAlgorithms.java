/*
 * Compares the ID token signing algorithms in the metadata with the supported set held by
 * OpenIDConnectDiscoverySignatureValidator. A missing list or no overlap gives an incompatibility.
 * Overlap plus extra algorithms gives a warning, and a list made only of supported algorithms
 * gives SUCCESS. Only one result is returned, so a list with no supported algorithm never also
 * carries a warning.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.taldezo.iam.oauth2.application.configuration.client.OpenIDConnectDiscoverySignatureValidator;
import com.google.common.collect.Sets;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.util.List;
import java.util.Set;

public final class OpenIDConnectConfigurationIdTokenSigningAlgorithms implements OpenIDConnectConfiguration {

	static final String ID_TOKEN_SIGNING_ALGORITHMS_CONFIGURATION_NAME = "id token signing algorithms";

	@Override
	public String getName() {
		return ID_TOKEN_SIGNING_ALGORITHMS_CONFIGURATION_NAME;
	}

	@Override
	public OpenIDConnectCompatibilityResult validate(OIDCProviderMetadata providerMetadata) {
		List<JWSAlgorithm> idTokenJWSAlgorithms = providerMetadata.getIDTokenJWSAlgs();
		// Unlike grant types and response modes, a missing list counts as an incompatibility
		// rather than falling back to a default.
		if (idTokenJWSAlgorithms == null) {
			return OpenIDConnectCompatibilityResult
					.withIncompatibility(new OpenIDConnectIncompatibilityMissingConfiguration(this));
		}

		Set<JWSAlgorithm> algorithmsFromMetadata = Sets.newHashSet(idTokenJWSAlgorithms);

		// An empty list also lands here, since its intersection is empty.
		if (Sets.intersection(OpenIDConnectDiscoverySignatureValidator.COMPATIBLE_ID_TOKEN_SIGNING_ALGORITHMS,
				algorithmsFromMetadata).isEmpty()) {
			return OpenIDConnectCompatibilityResult.withIncompatibility(
					new OpenIDConnectIncompatibilityNoneFoundValuesSupported<>(this,
							OpenIDConnectDiscoverySignatureValidator.COMPATIBLE_ID_TOKEN_SIGNING_ALGORITHMS,
							idTokenJWSAlgorithms));
		}
		// Reached only with at least one supported algorithm. If the supported set holds A but not
		// B, then [A, B] gives a warning.
		if (!Sets.difference(algorithmsFromMetadata,
				OpenIDConnectDiscoverySignatureValidator.COMPATIBLE_ID_TOKEN_SIGNING_ALGORITHMS).isEmpty()) {
			return OpenIDConnectCompatibilityResult.withWarning(
					new OpenIDConnectCompatibilityWarningNotAllAlgorithmsSupported<>(this,
							OpenIDConnectDiscoverySignatureValidator.COMPATIBLE_ID_TOKEN_SIGNING_ALGORITHMS,
							idTokenJWSAlgorithms));
		}
		return OpenIDConnectCompatibilityResult.SUCCESS;
	}
}
