/*
 * Holds the parameters of an OpenID Connect authentication request: the plain OAuth2 authorization
 * fields plus the OIDC-specific acr values, nonce, prompt, login hint and max age. Instances come
 * from the Lombok builder, the canonical constructor, or by copying the OAuth2 fields from an
 * existing OAuth2AuthorizationRequestAttributes and adding the OIDC ones.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.authentication.OpenIdConnectLoginHint;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record OpenIdConnectAuthenticationRequestAttributes(
		@NonNull OAuth2ClientId clientId,
		@NonNull Optional<URI> requestedRedirectUri,
		@NonNull URI effectiveRedirectUri,
		@NonNull Optional<State> state,
		@NonNull Optional<PkceCodeChallenge> pkceChallenge,
		@NonNull OAuth2ResponseType responseType,
		@NonNull List<OAuth2Scope> requestedScopes,
		@NonNull OAuth2ResponseMode responseMode,
		@NonNull List<OpenIdConnectAcrValue> acrValues,
		@NonNull Optional<String> nonce,
		@NonNull List<PromptValue> prompt,
		@NonNull Optional<OpenIdConnectLoginHint> loginHint,
		@NonNull Optional<Duration> maxAge)
		implements OAuth2OidcAuthorizationRequestAttributes {

	/**
	 * Widens an already-built OAuth2 request into an OIDC one without restating its eight shared
	 * fields.
	 */
	public OpenIdConnectAuthenticationRequestAttributes(
			@NonNull OAuth2AuthorizationRequestAttributes oauth2Attributes,
			@NonNull List<OpenIdConnectAcrValue> acrValues,
			@NonNull Optional<String> nonce,
			@NonNull List<PromptValue> prompt,
			@NonNull Optional<OpenIdConnectLoginHint> loginHint,
			@NonNull Optional<Duration> maxAge) {
		// Arguments follow component order, and requestedRedirectUri and effectiveRedirectUri are
		// both URI-based, so swapping them would still compile but mix them up.
		this(
				oauth2Attributes.clientId(),
				oauth2Attributes.requestedRedirectUri(),
				oauth2Attributes.effectiveRedirectUri(),
				oauth2Attributes.state(),
				oauth2Attributes.pkceChallenge(),
				oauth2Attributes.responseType(),
				oauth2Attributes.requestedScopes(),
				oauth2Attributes.responseMode(),
				acrValues,
				nonce,
				prompt,
				loginHint,
				maxAge);
	}

	@Override
	public boolean isOpenIdConnect() {
		// Constant: every instance of this record reports itself as OpenID Connect.
		return true;
	}
}
