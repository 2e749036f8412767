package com.taldezo.iam.admin.application.service.user.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/** Application service to manage Remember-Me tokens of users in Admin UI and API. */
public interface RememberMeManagementService {
  /**
   * True if any configured store holds a token for the user.
   */
  boolean hasAnyRememberMeTokens(UserId iamUserId);

  /**
   * Removes the user's tokens from every configured store.
   */
  void deleteAllRememberMeTokensOf(UserId iamUserId);
}
