/*
 * Immutable token exchange grant request, built through the Lombok builder or the public
 * constructor. Every field is NonNull, so build() throws NullPointerException for any field left
 * unset. Absent optional values must therefore be passed as Optional.empty(), and empty lists,
 * sets or maps must be given explicitly.
 */
package com.taldezo.iam.oauth2.api.domain.model.tokenexchange;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
@AllArgsConstructor
public final class OAuth2TokenExchangeGrantRequest {

	@NonNull
	private final OAuth2ClientId clientId;
	@NonNull
	private final Optional<OAuth2ClientAuthenticationPayload> authenticationPayload;

	@NonNull
	private final List<OAuth2TokenExchangeTargetResource> resource;
	@NonNull
	private final List<OAuth2TokenExchangeTargetAudience> audience;
	@NonNull
	private final Set<OAuth2Scope> scope;
	@NonNull
	private final Optional<OAuth2TokenExchangeTokenType> requestedTokenType;

	@NonNull
	private final OAuth2TokenExchangeRawToken subjectToken;
	@NonNull
	private final Optional<OAuth2TokenExchangeRawToken> actorToken;

	/**
	 * Maps each parameter name to its list of values.
	 */
	@NonNull
	private final Map<String, List<String>> customParameters;
}
