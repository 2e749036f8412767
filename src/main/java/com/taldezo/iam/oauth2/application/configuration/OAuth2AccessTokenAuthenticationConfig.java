package com.taldezo.iam.oauth2.application.configuration;

/**
 * Configuration for the type of access token that the OAuth Authorization Server supports in API requests.
 */
public interface OAuth2AccessTokenAuthenticationConfig {
	// just a marker interface
}
