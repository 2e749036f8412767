/*
 * Exposes OAuth 2.0 consent lookups and status changes by passing each call to a consent
 * repository. The repository is fetched again on every call through an optional provider, and the
 * call fails with a configuration exception when none is present. Lookups by consent id return a
 * result only when the consent belongs to the given user. The per-user list of authorization
 * servers and clients is regrouped from flat pairs into a map keyed by server.
 */
package com.taldezo.iam.oauth2.application.service;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2Consent;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentId;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentRepository;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2ConsentStatus;
import com.taldezo.iam.oauth2.domain.service.OAuth2ConsentService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class DefaultOAuth2ConsentService implements OAuth2ConsentService {

    /**
     * The provider is consulted at use time, so an unconfigured repository only surfaces when an
     * operation runs, not when the service is built.
     */
    private final Provider<Optional<OAuth2ConsentRepository>> repository;

    @Inject
    public DefaultOAuth2ConsentService(Provider<Optional<OAuth2ConsentRepository>> repository) {
        this.repository = repository;
    }

    @Override
    public Optional<OAuth2Consent> get(UserId userId, OAuth2ConsentId consentId) {
        // A consent stored under this id but owned by another user is filtered out, so the caller
        // sees the same empty result as for an unknown id.
        return repository().get(consentId)
            .filter(c -> c.getUserId().equals(userId));
    }

    @Override
    public Collection<OAuth2Consent> findByUser(UserId userId) {
        return repository().findByUser(userId);
    }

    @Override
    public void grantConsent(OAuth2ConsentId consentId, UserId userId) {
        repository().updateStatus(consentId, userId, OAuth2ConsentStatus.GRANTED);
    }

    @Override
    public void denyConsent(OAuth2ConsentId consentId, UserId userId) {
        repository().updateStatus(consentId, userId, OAuth2ConsentStatus.DENIED);
    }

    @Override
    public Collection<OAuth2Consent> findByUserAndAuthorizationServer(UserId userId, AuthorizationServerId authorizationServerId) {
        return repository().findByUserAndAuthorizationServer(userId, authorizationServerId);
    }

    @Override
    public void delete(OAuth2ConsentId consentId) {
        repository().delete(consentId);
    }

    @Override
    public Map<AuthorizationServerId, List<OAuth2ClientId>> findAuthorizationServersAndClientsForUser(UserId userId) {
        // Groups the flat pairs by server; for example, pairs (AS1,c1), (AS1,c2), (AS2,c3) give
        // {AS1:[c1,c2], AS2:[c3]}, with each client list in repository order and key order
        // undefined because of the HashMap; duplicate pairs keep duplicate clients.
        final Map<AuthorizationServerId, List<OAuth2ClientId>> asInfo = new HashMap<>();
        final List<OAuth2ConsentRepository.AuthorizationServerAndClient> asClientPairs =
            repository().findAuthorizationServersAndClientsForUser(userId);

        for (final OAuth2ConsentRepository.AuthorizationServerAndClient asClientPair : asClientPairs) {
            if (asInfo.containsKey(asClientPair.getAuthorizationServerId())) {
                asInfo.get(asClientPair.getAuthorizationServerId()).add(asClientPair.getClientId());
            } else {
                // Copied into an ArrayList because List.of is immutable and later pairs for the
                // same server append to this list.
                asInfo.put(asClientPair.getAuthorizationServerId(), new ArrayList<>(List.of(asClientPair.getClientId())));
            }
        }

        return asInfo;
    }

    private OAuth2ConsentRepository repository() {
        // Unwraps the optional repository, using this message when it is absent; every public
        // method goes through here.
        return ServiceConfigurationException.checkPresent(repository.get(), "OAuth 2.0 consent repository not configured");
    }

}
