/*
 * Contract for recording that an administrator deleted a user's Remember-Me tokens.
 */
package com.taldezo.iam.admin.application.service.user.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface RememberMeAdminLogger {
  void logRememberMeTokensDeleted(UserId affectedUserId);
}
