/*
 * Turns OAuth2 scope names into localized display text in two steps. First the authorization
 * server's ScopeTranslator maps a scope name to a resource key, then StringResourceProvider
 * resolves that key for the current locale. Both public methods go through translateScopeName. The
 * list variant rebuilds each attribute with the translated name. Every collaborator is fetched
 * from its Provider on each call, so the translator map, locale and resource provider are read per
 * translation, not fixed at construction.
 */
package com.taldezo.iam.oauth2.domain.service.consent;

import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ScopeAttribute;
import com.taldezo.iam.oauth2.domain.service.OAuth2ScopeTranslationService;
import com.taldezo.iam.oauth2.domain.service.ScopeTranslator;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class OAuth2ScopeTranslationServiceImpl implements OAuth2ScopeTranslationService {

	private final Provider<CurrentLocale> currentLocale;
	private final Provider<StringResourceProvider> stringResourceProvider;

	/**
	 * Holds one translator per authorization server; a server id passed to the methods below is
	 * looked up here on every call.
	 */
	private final Provider<Map<AuthorizationServerId, ScopeTranslator>> scopeTranslators;

	@Inject
	public OAuth2ScopeTranslationServiceImpl(
		Provider<Map<AuthorizationServerId, ScopeTranslator>> scopeTranslators,
		Provider<CurrentLocale> currentLocale,
		Provider<StringResourceProvider> stringResourceProvider) {
		this.scopeTranslators = scopeTranslators;
		this.currentLocale = currentLocale;
		this.stringResourceProvider = stringResourceProvider;
	}

	@Override
	public Optional<String> translateScope(AuthorizationServerId authorizationServerId, OAuth2Scope scope) {
		return translateScopeName(authorizationServerId, scope.name());
	}

	@Override
	public List<OAuth2ScopeAttribute> translateScopeNames(AuthorizationServerId authorizationServerId,
		List<OAuth2ScopeAttribute> attributes) {
		// Builds new attributes instead of changing the input ones, keeping scope, consent status
		// and update time; output order follows the input, and Stream.toList returns an
		// unmodifiable list.
		return attributes.stream().map(oAuth2ScopeAttribute -> new OAuth2ScopeAttribute(
				oAuth2ScopeAttribute.getScope(),
				translateScopeName(authorizationServerId, oAuth2ScopeAttribute.getScope()),
				oAuth2ScopeAttribute.getConsentStatus(),
				oAuth2ScopeAttribute.getUpdatedAt()))
			.toList();
	}

	private Optional<String> translateScopeName(AuthorizationServerId authorizationServerId, String scopeName) {
		// An empty result from either step leaves the whole result empty, so callers get no
		// display text rather than the raw scope name.
		return scopeTranslators.get().get(authorizationServerId).translate(scopeName)
			.flatMap(s -> stringResourceProvider.get().translateResourceKey(currentLocale.get().get(), s));
	}
}
