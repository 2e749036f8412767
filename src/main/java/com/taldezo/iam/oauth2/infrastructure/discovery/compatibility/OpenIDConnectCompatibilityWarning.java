package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

/**
 * OpenID Connect configuration compatibility warning.
 * 
 */
public interface OpenIDConnectCompatibilityWarning {

	/**
	 * The check that raised the warning; its name appears in the message.
	 */
	OpenIDConnectConfiguration getConfiguration();

	String getMessage();
}
