/*
 * An immutable value for one OAuth2 scope on a consent page: its name, an optional translated
 * label, the consent status, and when that status last changed. The factory methods fill any value
 * not supplied with Optional.empty(). Only the two factories that take a status and a timestamp
 * set anything other than UNDECIDED.
 */
package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus;

import java.time.Instant;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class OAuth2ScopeAttribute {

	@NonNull
	private final String scope;
	@NonNull
	private final Optional<String> translatedScope;
	@NonNull
	private final OAuth2ConsentStatus consentStatus;
	@NonNull
	private final Optional<Instant> updatedAt;

	public static OAuth2ScopeAttribute oAuth2ScopeAttribute(String scope) {
		return new OAuth2ScopeAttribute(scope, Optional.empty(), OAuth2ConsentStatus.UNDECIDED, Optional.empty());
	}

	public static OAuth2ScopeAttribute oAuth2ScopeAttribute(String scope, String translatedScope) {
		return new OAuth2ScopeAttribute(scope, Optional.of(translatedScope), OAuth2ConsentStatus.UNDECIDED, Optional.empty());
	}

	public static OAuth2ScopeAttribute oAuth2ScopeAttribute(String scope, OAuth2ConsentStatus consentStatus, Instant updatedAt) {
		return new OAuth2ScopeAttribute(scope, Optional.empty(), consentStatus, Optional.of(updatedAt));
	}

	public static OAuth2ScopeAttribute oAuth2ScopeAttribute(String scope, String translatedScope, OAuth2ConsentStatus consentStatus, Instant updatedAt) {
		return new OAuth2ScopeAttribute(scope, Optional.of(translatedScope), consentStatus, Optional.of(updatedAt));
	}

}
