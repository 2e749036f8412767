/*
 * Bundles, per authorization server, the session repository to purge and two flags choosing
 * whether a password change or a user lock triggers deletion.
 */
package com.taldezo.iam.admin.application.service.token.oauth;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;

public record OAuth2AdminTokenServiceSettings(
  AuthorizationServerId authorizationServerId,
  OAuth2ExtendedSessionRepository sessionRepository,
  boolean deleteTokensOnPasswordChange,
  boolean deleteTokensOnUserLocked
) {}
