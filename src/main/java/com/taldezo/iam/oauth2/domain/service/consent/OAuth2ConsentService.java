/*
 * Contract for consent in the authorization code flow: preProcess narrows requested scopes to
 * those the user can be asked about, validate checks the user's answer against them, and
 * saveConsentResults and loadSavedConsents work with stored decisions when isConsentStorageEnabled
 * is true. PreProcessConsentResult carries either an error or the two scope collections.
 */
package com.taldezo.iam.oauth2.domain.service.consent;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ScopeAttribute;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface OAuth2ConsentService {

	PreProcessConsentResult preProcess(List<OAuth2Scope> requestedScopes);

	/**
	 * An empty Optional means the granted scope names are accepted.
	 */
	Optional<PreProcessConsentResult.ConsentResultError> validate(List<OAuth2ScopeAttribute> grantableScopes, Set<String> grantedScopes);

	void saveConsentResults(Set<String> grantedScopes, Set<String> deniedScopes);

	List<OAuth2ScopeAttribute> loadSavedConsents(List<OAuth2Scope> scopes);

	boolean isConsentStorageEnabled();

	/**
	 * This class acts as a DTO for passing around the result of a Consent check.
	 * The public constructors make sure that there is either an error or a result
	 */
	@Data
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	public static final class PreProcessConsentResult {
		/**
		 * Present exactly when both scope Optionals are empty; each public constructor sets one
		 * side and empties the other.
		 */
		private final Optional<ConsentResultError> error;
		private final Optional<List<OAuth2Scope>> grantableScopes;
		private final Optional<Set<OAuth2Scope>> alwaysGrantedScopes;

		public PreProcessConsentResult(ConsentResultError error) {
			this.error = Optional.of(error);
			this.grantableScopes = Optional.empty();
			this.alwaysGrantedScopes = Optional.empty();
		}

		/**
		 * Success form: scopes to show the user plus the scopes granted without asking.
		 */
		public PreProcessConsentResult(List<OAuth2Scope> grantableScopes, Set<OAuth2Scope> alwaysGrantedScopes) {
			this.error = Optional.empty();
			this.grantableScopes = Optional.of(grantableScopes);
			this.alwaysGrantedScopes = Optional.of(alwaysGrantedScopes);
		}

		public enum ConsentResultError {
			EMTPY_SCOPE_NOT_ALLOWED, INVALID_SCOPE
		}
	}
}
