/*
 * Thin facade over the extended session repository for finding sessions by id, by user, or by user
 * and client, updating their custom attributes, and deleting one or many sessions. Each method
 * fetches the repository from its provider at call time and returns the repository's result
 * unchanged.
 */
package com.taldezo.iam.oauth2.application.service;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Optional;

public final class OAuth2ExtendedSessionService {

    private final Provider<OAuth2ExtendedSessionRepository> repository;

    @Inject
    public OAuth2ExtendedSessionService(Provider<OAuth2ExtendedSessionRepository> repository) {
        this.repository = repository;
    }

    public Optional<OAuth2ExtendedSession> findOAuth2ExtendedSession(OAuth2SessionId oAuth2SessionId) {
        return repository.get().findById(oAuth2SessionId);
    }

    public Collection<OAuth2ExtendedSession> findOAuth2ExtendedSessions(UserId userId) {
        return repository.get().findByUser(userId);
    }

    public Collection<OAuth2ExtendedSession> findOAuth2ExtendedSessions(UserId userId, OAuth2ClientId clientId) {
        return repository.get().findByUserAndClient(userId, clientId);
    }

    /**
     * Does the same findById lookup as findOAuth2ExtendedSession, so the two methods are
     * interchangeable.
     */
    public Optional<OAuth2ExtendedSession> findOAuth2Session(OAuth2SessionId oAuth2SessionId) {
        return repository.get().findById(oAuth2SessionId);
    }

    public OAuth2ExtendedSession updateCustomAttributes(OAuth2ExtendedSession oAuth2Session) {
        return repository.get().updateCustomAttributes(oAuth2Session);
    }

    /**
     * Passes on the repository's boolean, which OAuth2GrantsSessionServiceImpl treats as whether a
     * session with this id was actually removed.
     */
    public boolean deleteOAuth2Session(OAuth2SessionId oAuth2SessionId) {
        return repository.get().delete(oAuth2SessionId);
    }

    /**
     * Bulk variant that reports nothing back, so callers cannot tell which of the ids existed.
     */
    public void deleteOAuth2Sessions(Collection<OAuth2SessionId> sessionIds) {
        repository.get().delete(sessionIds);
    }

}
