/*
 * Keeps consent decisions in OAuth2ConsentRepository for the currently known principal. Lookups
 * filter by that user, authorization server and client. saveScopes turns every granted and denied
 * name into a fresh OAuth2Consent with a new id and the current time, and passes the combined list
 * to insertOrUpdateConsents in one call.
 */
package com.taldezo.iam.oauth2.domain.service.consent;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.configuration.consentstorage.OAuth2ConsentStorageConfig;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2Consent;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentId;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentRepository;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

@LogicForConfig(OAuth2ConsentStorageConfig.class)
public class OAuth2LocalConsentStorageServiceImpl implements OAuth2LocalConsentStorageService {

	private final Provider<OAuth2ConsentRepository> consentRepository;
	private final Provider<PrincipalInfo> principalInfo;

	@Inject
	public OAuth2LocalConsentStorageServiceImpl(
			Provider<OAuth2ConsentRepository> consentRepository,
			Provider<PrincipalInfo> principalInfo) {
		this.consentRepository = consentRepository;
		this.principalInfo = principalInfo;
	}

	@Override
	public Collection<OAuth2Consent> findSavedConsents(AuthorizationServerId authorizationServerId,
			OAuth2ClientId clientId) {
		return this.consentRepository.get()
				.findByUserAndAuthorizationServerAndClient(getUserId(), authorizationServerId, clientId);
	}

	@Override
	public void saveScopes(AuthorizationServerId authorizationServerId, OAuth2ClientId clientId,
			Set<String> grantedScopes, Set<String> deniedScopes) {

		// Granted entries come first, then denied; a name present in both sets yields two consents
		// with opposite statuses.
		var consents = Stream
				.concat(consentsWithStatus(authorizationServerId, clientId, grantedScopes, OAuth2ConsentStatus.GRANTED),
						consentsWithStatus(authorizationServerId, clientId, deniedScopes, OAuth2ConsentStatus.DENIED))
				.toList();

		this.consentRepository.get().insertOrUpdateConsents(consents);
	}

	private UserId getUserId() {
		// orElseThrow throws NoSuchElementException when no known identity exists, so both public
		// methods need an identified user.
		return this.principalInfo.get().getKnownIdentity().orElseThrow().id();
	}

	private Stream<OAuth2Consent> consentsWithStatus(AuthorizationServerId authorizationServerId,
			OAuth2ClientId clientId, Set<String> scopes, OAuth2ConsentStatus consentStatus) {
		// The user id and Instant.now() are evaluated per scope, so entries from one save may
		// carry slightly different timestamps.
		return scopes.stream()
				.map(scope -> new OAuth2Consent(OAuth2ConsentId.generateOAuth2ConsentId(), clientId,
						authorizationServerId, getUserId(), OAuth2Scope.of(scope), consentStatus, Instant.now()));
	}
}
