/*
 * Interface for storing an OAuth2ExtendedSession, reading its claims by session id, and deleting
 * it. Because getSessionClaims returns Optional, an unknown id can be reported as empty.
 */
package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionClaims;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import java.util.Optional;

public interface OAuth2GrantsSessionService {

  void createOAuth2Session(OAuth2ExtendedSession session);

  Optional<OAuth2SessionClaims> getSessionClaims(OAuth2SessionId sessionId);

  void deleteOAuth2Session(OAuth2SessionId sessionId);

}
