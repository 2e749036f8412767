package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import lombok.Getter;
import lombok.experimental.Accessors;

import java.util.Objects;
import java.util.Optional;

/**
 * OAuth2/OpenID Connect client credentials: client ID and client secret.
 */
@Getter
@Accessors(fluent = true)
public final class OAuth2ClientSideCredentials {
	private final OAuth2ClientId clientId;
	private final Optional<String> clientSecret;

	/**
	 * Constructor.
	 * @param clientId OAuth2/OpenID Connect client ID
	 * @param clientSecret OAuth2/OpenID Connect client secret
	 * @throws NullPointerException if any argument is {@code null}
	 */
	public OAuth2ClientSideCredentials(OAuth2ClientId clientId, Optional<String> clientSecret) {
		// Both arguments are required. A client without a secret passes Optional.empty(), never
		// null.
		this.clientId = Objects.requireNonNull(clientId);
		this.clientSecret = Objects.requireNonNull(clientSecret);
	}
}
