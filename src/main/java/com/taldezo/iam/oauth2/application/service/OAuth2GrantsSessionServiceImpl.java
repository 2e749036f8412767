/*
 * Implements the grants-side session operations by handing storage of new sessions, reading of
 * their access and ID token claims, and deletion to the extended session repository. The
 * repository is fetched from its provider on each call. Deletion tolerates unknown ids: a session
 * that is not found is only logged at debug level, and no error is raised.
 */
package com.taldezo.iam.oauth2.application.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionClaims;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class OAuth2GrantsSessionServiceImpl implements OAuth2GrantsSessionService {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2GrantsSessionServiceImpl.class);
    private final Provider<OAuth2ExtendedSessionRepository> oauth2ExtendedSessionRepository;

    @Inject
    public OAuth2GrantsSessionServiceImpl(Provider<OAuth2ExtendedSessionRepository> oauth2ExtendedSessionRepository) {
        this.oauth2ExtendedSessionRepository = oauth2ExtendedSessionRepository;
    }

    @Override
    public void createOAuth2Session(OAuth2ExtendedSession session) {
        oauth2ExtendedSessionRepository.get().insert(session);
    }

    @Override
    public Optional<OAuth2SessionClaims> getSessionClaims(OAuth2SessionId sessionId) {
        return oauth2ExtendedSessionRepository.get().getAccessAndIdTokenClaims(sessionId);
    }

    @Override
    public void deleteOAuth2Session(OAuth2SessionId sessionId) {
        // The delete result tells whether a session with this id existed; false is treated as a
        // no-op, so deleting the same id twice leaves the second call quietly logging.
        if (oauth2ExtendedSessionRepository.get().delete(sessionId)) {
            // The id passes through LogUtil.logSafeString before it is joined into the log text,
            // in both branches.
            LOG.debug(
                "Deleted OAuth 2.0 session " + LogUtil.logSafeString(sessionId.getId())
            );
        } else {
            LOG.debug(
                "OAuth 2.0 session " + LogUtil.logSafeString(sessionId.getId()) + " not found for deletion, ignoring."
            );
        }
    }

}
