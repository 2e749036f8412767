/*
 * Declares storage operations for extended sessions: insert; lookup by id, by user, or by user and
 * client; removal of one session, several sessions or all of a user's sessions; reading the stored
 * claims; and saving changed custom attributes.
 */
package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.util.Collection;
import java.util.Optional;

public interface OAuth2ExtendedSessionRepository {

  OAuth2ExtendedSession insert(OAuth2ExtendedSession session);

  Optional<OAuth2ExtendedSession> findById(OAuth2SessionId id);

  Collection<OAuth2ExtendedSession> findByUser(UserId userId);

  Collection<OAuth2ExtendedSession> findByUserAndClient(UserId userId, OAuth2ClientId clientId);

  boolean delete(OAuth2SessionId id);

  OperationStatistics delete(Collection<OAuth2SessionId> ids);

  OperationStatistics deleteAllSessionsByUser(UserId userId);

  Optional<OAuth2SessionClaims> getAccessAndIdTokenClaims(OAuth2SessionId id);

  OAuth2ExtendedSession updateCustomAttributes(OAuth2ExtendedSession session);
}
