package com.taldezo.iam.core.domain.service;

import java.net.URI;

/**
 * Defines the contract to load and refresh an access token using an OAuth 2.0 client credentials grant.
 */
public interface OAuth2ClientCredentialsGrantAccessTokenLoader {

	/**
	 * Loads an access token from the OAuth 2.0 provider using the client credentials grant type.
	 *
	 * @param tokenUri
	 * 		A URI referencing the OAuth 2.0 access token endpoint.
	 *
	 * @return An access token string.
	 */
	String getAccessToken(URI tokenUri);

	/**
	 * Loads an access token from the OAuth 2.0 provider using the client credentials grant type.
	 *
	 * @param tokenUri
	 * 		A URI referencing the OAuth 2.0 access token endpoint.
	 * @param forceRefresh
	 * 		If true the access token is loaded from the token endpoint,
	 * 		even if one exists that is not yet expired.
	 *
	 * @return An access token string.
	 */
	String getAccessToken(URI tokenUri, boolean forceRefresh);
}
