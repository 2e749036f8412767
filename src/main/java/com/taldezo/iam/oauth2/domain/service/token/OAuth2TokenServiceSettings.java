/*
 * Settings for one authorization server: the repository whose sessions get deleted, the server id
 * that keys the session lookup, and the deletion switches.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;

public record OAuth2TokenServiceSettings(
    OAuth2ExtendedSessionRepository extendedSessionRepository,
    AuthorizationServerId authorizationServerId,
    OAuth2TokenDeletionStrategy tokenDeletionStrategyOnLogout,
    boolean isDeleteTokensOnPasswordChange,
    boolean isDeleteTokensOnUserLocked
) {}
