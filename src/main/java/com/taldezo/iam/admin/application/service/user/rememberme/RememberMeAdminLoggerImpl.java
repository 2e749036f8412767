/*
 * Records an administrator's deletion of a user's Remember-Me tokens. It builds one message naming
 * the current administrator and the affected user, then writes it to both the signing log and that
 * user's helpdesk log.
 */
package com.taldezo.iam.admin.application.service.user.rememberme;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @Inject)
public final class RememberMeAdminLoggerImpl implements RememberMeAdminLogger {

  private final @NonNull SigningLogger signingLogger;
  private final @NonNull HelpdeskLogger helpdeskLogger;
  private final @NonNull CurrentAdministrator administrator;

  @Override
  public void logRememberMeTokensDeleted(UserId iamUserId) {
    // Both the administrator name and the user id pass through logSafeQuote before they are
    // formatted into the text.
    var msg =
        String.format(
            "Administrator %s deleted all Remember-Me tokens from user %s",
            LogUtil.logSafeQuote(administrator.getName()), LogUtil.logSafeQuote(iamUserId));

    log(msg, iamUserId);
  }

  /**
   * The signing log receives only the text; the helpdesk log also gets the affected user id.
   */
  private void log(String message, UserId affectedUserId) {
    signingLogger.log(message);
    helpdeskLogger.log(affectedUserId, message);
  }
}
