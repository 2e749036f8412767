/*
 * Record for private_key_jwt client authentication that keeps the raw assertion and derives the
 * client id from it on demand. clientId() parses the assertion and takes its issuer claim as the
 * id, while method() reports PRIVATE_KEY_JWT whatever assertionType holds.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import com.taldezo.iam.common.domain.model.jwt.signature.JsonWebSignatureToken;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationVerificationMethod;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;

import java.text.ParseException;
import java.util.Optional;

import lombok.Builder;

@Builder
@SuppressWarnings("java:S6218")
public record OpenIdConnectPrivateKeyJwtAuthenticationPayload(
		String assertionType, String assertion, Optional<String> clientIdFromRequest)
		implements OAuth2ClientAuthenticationPayload {

	@Override
	public Optional<OAuth2AuthClientId> clientId() {
		// Each call parses the assertion again; a token that fails to parse and a token with no
		// issuer both give an empty Optional.
		return parsedAssertion()
				.flatMap(jwt -> jwt.claimsSet().issuer())
				.map(OAuth2AuthClientId::oAuth2AuthClientId);
	}

	private Optional<JsonWebSignatureToken> parsedAssertion() {
		try {
			return Optional.of(new JsonWebSignatureToken(assertion));
		} catch (ParseException e) {
			// Only ParseException is caught, so a malformed assertion shows up as a missing client
			// id rather than as an error.
			return Optional.empty();
		}
	}

	@Override
	public OAuth2ClientAuthenticationVerificationMethod method() {
		return KnownClientAuthenticationMethod.PRIVATE_KEY_JWT;
	}
}
