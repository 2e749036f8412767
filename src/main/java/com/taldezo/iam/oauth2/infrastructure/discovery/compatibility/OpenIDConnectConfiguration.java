package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

/**
 * OpenID Connect configuration.
 * 
 */
public interface OpenIDConnectConfiguration {

	/**
	 * Get configuration name.
	 * 
	 * @return configuration name
	 */
	String getName();

	/**
	 * Returns SUCCESS when nothing is wrong. A null return makes merged() throw.
	 */
	OpenIDConnectCompatibilityResult validate(OIDCProviderMetadata providerMetadata);
}
