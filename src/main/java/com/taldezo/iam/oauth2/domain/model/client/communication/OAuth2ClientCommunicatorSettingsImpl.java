/*
 * Holds what a client needs to talk to an OAuth 2.0 authorization server: client id, optional
 * redirect URI, endpoint URIs, credentials, scopes, code exchange request builder and PKCE method.
 * The Lombok builder's build() throws NullPointerException for any field left null.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.PkceCodeVerifierMethodClientConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2RequestBuilder;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@Builder
public class OAuth2ClientCommunicatorSettingsImpl implements OAuth2ClientCommunicatorSettings {

	@NonNull
	private final OAuth2ClientId clientId;
	@NonNull
	private final Optional<URI> redirectURI;
	@NonNull
	private final Supplier<URI> authorizationEndpointURI;
	@NonNull
	private final Supplier<Optional<URI>> pushedAuthorizationRequestEndpointURI;
	@NonNull
	private final Supplier<URI> tokenEndpointURI;
	@NonNull
	private final OAuth2ClientSideCredentials clientCredentials;
	@NonNull @Singular("scopeToRequest")
	private final List<String> scopeToRequest;
	@NonNull
	private final OAuth2RequestBuilder authorizationCodeExchangeRequestMethod;
	@NonNull
	private final PkceCodeVerifierMethodClientConfig pkceChallengeMethod;

}
