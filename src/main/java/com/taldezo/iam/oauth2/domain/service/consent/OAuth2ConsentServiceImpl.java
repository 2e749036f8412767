/*
 * Implements consent processing for the current code grant flow. preProcess keeps requested scopes
 * that at least one configured condition allows and drops any the client or settings always grant,
 * then fails only if empty scope is disallowed and both the kept list and the always-granted set
 * are empty. validate accepts granted names only when each matches a grantable attribute, then
 * applies the same empty-scope rule. Client and authorization server ids come from the flow
 * session attribute, and storage is optional: without it saving does nothing and loading marks
 * every scope UNDECIDED.
 */
package com.taldezo.iam.oauth2.domain.service.consent;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.provider.scope.OAuth2ScopeCondition;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2Consent;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentClientProvider;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ScopeAttribute;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.service.OAuth2ScopeTranslationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class OAuth2ConsentServiceImpl implements OAuth2ConsentService {
	private final Provider<List<OAuth2ScopeCondition>> conditions;
	private final Provider<OAuth2OidcAuthorizationCodeGrantSettings> authorizationCodeGrantSettings;
	/**
	 * An empty Optional means consent storage is disabled; each storage path checks it.
	 */
	private final Provider<Optional<OAuth2LocalConsentStorageService>> localConsentStorageService;
	private final Provider<OAuth2AuthorizationCodeGrantFlowSessionAttribute> authorizationCodeGrantFlowSessionAttribute;
	private final Provider<OAuth2ScopeTranslationService> scopeTranslationService;
	private final Provider<OAuth2ConsentClientProvider> clientProvider;

	@Inject
	public OAuth2ConsentServiceImpl(Provider<List<OAuth2ScopeCondition>> conditions,
			Provider<OAuth2OidcAuthorizationCodeGrantSettings> authorizationCodeGrantSettings,
			Provider<Optional<OAuth2LocalConsentStorageService>> localConsentStorageService,
			Provider<OAuth2AuthorizationCodeGrantFlowSessionAttribute> authorizationCodeGrantFlowSessionAttribute,
			Provider<OAuth2ScopeTranslationService> scopeTranslationService,
			Provider<OAuth2ConsentClientProvider> clientProvider) {
		this.conditions = conditions;
		this.authorizationCodeGrantSettings = authorizationCodeGrantSettings;
		this.localConsentStorageService = localConsentStorageService;
		this.authorizationCodeGrantFlowSessionAttribute = authorizationCodeGrantFlowSessionAttribute;
		this.scopeTranslationService = scopeTranslationService;
		this.clientProvider = clientProvider;
	}

	@Override
	public PreProcessConsentResult preProcess(List<OAuth2Scope> requestedScopes) {
		// Example: requested [openid, profile, email], conditions allow only openid and profile,
		// always-granted {openid} gives [profile]; with no conditions configured nothing passes.
		// The always-granted set is rebuilt for every scope checked.
		List<OAuth2Scope> resultingScopes = requestedScopes.stream()
				.filter(scope -> this.conditions.get().stream()
						.anyMatch(condition -> condition.isAllowed(scope)))
				.filter(this::notAlwaysGrantedScope)
				.toList();
		// Empty result still succeeds if always-granted scopes exist, e.g. kept [] with
		// always-granted {openid} returns the success form.
		if (emptyScopesNotAllowedAndNoScopesToGrant(resultingScopes)) {
			return new PreProcessConsentResult(PreProcessConsentResult.ConsentResultError.EMTPY_SCOPE_NOT_ALLOWED);
		} else {
			return new PreProcessConsentResult(resultingScopes, this.alwaysGrantedScopes());
		}
	}

	@Override
	public Optional<PreProcessConsentResult.ConsentResultError> validate(List<OAuth2ScopeAttribute> grantableScopes,
			Set<String> grantedScopes) {
		// An empty granted set passes here, because allMatch over no names is true, and is then
		// judged by the empty-scope rule.
		if (!areAllScopesGrantable(grantableScopes, grantedScopes)) {
			return Optional.of(PreProcessConsentResult.ConsentResultError.INVALID_SCOPE);
		} else if (!this.authorizationCodeGrantSettings.get().isAllowEmptyScope()
				&& grantedScopes.isEmpty() && alwaysGrantedScopes().isEmpty()) {
			return Optional.of(PreProcessConsentResult.ConsentResultError.EMTPY_SCOPE_NOT_ALLOWED);
		} else {
			return Optional.empty();
		}
	}

	@Override
	public void saveConsentResults(Set<String> grantedScopes, Set<String> deniedScopes) {
		// No-op when storage is absent.
		this.localConsentStorageService.get().ifPresent(storage -> storage.saveScopes(authorizationServerId(),
				clientId(),
				grantedScopes,
				deniedScopes));
	}

	@Override
	public List<OAuth2ScopeAttribute> loadSavedConsents(List<OAuth2Scope> scopes) {
		var savedConsents = findSavedConsents();
		// Output keeps input order; e.g. [a, b] with one saved GRANTED consent for a yields a as
		// GRANTED with its update time and b as UNDECIDED with no time. With duplicate consents
		// for a scope the first found wins.
		return scopes.stream()
				.map(scope -> savedConsents.stream()
						.filter(consent -> consent.getScope().equals(scope)).findFirst()
						.map(consent -> scopeAttributeWithConsent(scope, consent))
						.orElseGet(() -> scopeAttributeWithoutConsent(scope)))
				.toList();
	}

	@Override
	public boolean isConsentStorageEnabled() {
		return this.localConsentStorageService.get().isPresent();
	}

	private boolean emptyScopesNotAllowedAndNoScopesToGrant(Collection<OAuth2Scope> scopesToGrant) {
		return !this.authorizationCodeGrantSettings.get().isAllowEmptyScope()
				&& (scopesToGrant.isEmpty() && alwaysGrantedScopes().isEmpty());
	}

	/**
	 * Union of the client's and the settings' always-granted scopes; the set drops duplicates and
	 * is recomputed on each call.
	 */
	private Set<OAuth2Scope> alwaysGrantedScopes() {
		var grantedScopes = new HashSet<OAuth2Scope>();
		grantedScopes.addAll(this.clientProvider.get().provide().alwaysGrantedScopes());
		grantedScopes.addAll(this.authorizationCodeGrantSettings.get().getAlwaysGrantedScopes());
		return grantedScopes;
	}

	private boolean notAlwaysGrantedScope(OAuth2Scope scope) {
		return !alwaysGrantedScopes().contains(scope);
	}

	private OAuth2ScopeAttribute scopeAttributeWithConsent(OAuth2Scope scope, OAuth2Consent consent) {
		return new OAuth2ScopeAttribute(scope.name(),
				this.scopeTranslationService.get().translateScope(this.authorizationServerId(), scope),
				consent.getStatus(),
				Optional.of(consent.getUpdatedAt()));
	}

	private OAuth2ScopeAttribute scopeAttributeWithoutConsent(OAuth2Scope scope) {
		return new OAuth2ScopeAttribute(scope.name(),
				this.scopeTranslationService.get().translateScope(this.authorizationServerId(), scope),
				OAuth2ConsentStatus.UNDECIDED,
				Optional.empty());
	}

	/**
	 * Both ids come from the flow session attribute, so stored consents belong to the client and
	 * server of the flow in progress.
	 */
	private AuthorizationServerId authorizationServerId() {
		return this.authorizationCodeGrantFlowSessionAttribute.get().authorizationServerId();
	}

	private OAuth2ClientId clientId() {
		return this.authorizationCodeGrantFlowSessionAttribute.get().request().clientId();
	}

	private Collection<OAuth2Consent> findSavedConsents() {
		return this.localConsentStorageService.get()
				.map(storage -> storage.findSavedConsents(authorizationServerId(), clientId()))
				.orElseGet(List::of);
	}

	/**
	 * Matching is by name string against each attribute's getScope().
	 */
	private static boolean areAllScopesGrantable(List<OAuth2ScopeAttribute> scopes, Set<String> grantedScopes) {
		return grantedScopes.stream().allMatch(scopeName -> isScopeGrantable(scopeName, scopes));
	}

	private static boolean isScopeGrantable(String scopeName, List<OAuth2ScopeAttribute> grantableScopes) {
		return grantableScopes.stream().anyMatch(scope -> scope.getScope().equals(scopeName));
	}
}
