/*
 * Declares three hooks, each keyed by a UserId, for a user's logout, password change and lock.
 */
package com.taldezo.iam.common.domain.service.oauth;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface OAuth2UserTokenService {

  void handleLogout(UserId userId);

  void handlePasswordChange(UserId userId);

  void handleUserLocked(UserId userId);

}
