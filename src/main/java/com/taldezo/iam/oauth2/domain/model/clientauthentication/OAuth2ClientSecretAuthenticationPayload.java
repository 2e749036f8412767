/*
 * Immutable client-secret authentication payload, created only through its Lombok builder because
 * the all-args constructor is private. It holds the resolved client id, the client id the request
 * carried (if any), the secret and the verification method, with fluent accessors and equality
 * over all four fields.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationVerificationMethod;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@SuppressWarnings("squid:S3655")
@EqualsAndHashCode
@Getter
@Accessors(fluent = true)
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2ClientSecretAuthenticationPayload implements OAuth2ClientAuthenticationPayload {

	@NonNull
	private final OAuth2AuthClientId clientId;
	@NonNull
	private final Optional<String> clientIdFromRequest;
	@NonNull
	private final String secret;
	@NonNull
	private final OAuth2ClientAuthenticationVerificationMethod method;

	@Override
	public Optional<OAuth2AuthClientId> clientId() {
		// The field is never null, so this Optional is always present.
		return Optional.of(clientId);
	}
}
