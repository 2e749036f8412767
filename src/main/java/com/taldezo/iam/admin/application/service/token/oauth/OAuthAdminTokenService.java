/*
 * Reacts to administrator-driven user events by deleting that user's OAuth 2.0 sessions and tokens
 * on each configured authorization server whose settings enable it. The password-change and lock
 * handlers stream the injected settings list, keep entries with the matching flag, and pass each
 * one to a shared static helper. That helper deletes through the entry's session repository and
 * writes an info line only when something was removed. Logout deletes nothing. Both providers are
 * resolved inside each handler call, so the settings list and the current administrator are those
 * at the moment of the event.
 */
package com.taldezo.iam.admin.application.service.token.oauth;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.oauth.OAuth2UserTokenService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.session.OperationStatistics;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Service that regards the handling of OAuth tokens associated with an IAM user.
 */
public final class OAuthAdminTokenService implements OAuth2UserTokenService {

  private static final ELogger LOG = ELoggerFactory.getLogger(OAuthAdminTokenService.class);

  /**
   * Resolved on every handler call; an empty list means no server is touched.
   */
  private final Provider<List<OAuth2AdminTokenServiceSettings>> settings;
  /**
   * Read lazily inside the lambda, once per matching server, only to name the admin in the log
   * reason.
   */
  private final Provider<CurrentAdministrator> administrator;

  @Inject
  public OAuthAdminTokenService(
    Provider<List<OAuth2AdminTokenServiceSettings>> settings,
    Provider<CurrentAdministrator> administrator
  ) {
    this.settings = settings;
    this.administrator = administrator;
  }

  @Override
  public void handleLogout(UserId userId) {
    // Tokens are kept when the user logs out.
  }

  /**
   * Delete OAuth tokens associated with the given user.
   */
  @Override
  public void handlePasswordChange(UserId userId) {
    settings
      .get()
      .stream()
      .filter(OAuth2AdminTokenServiceSettings::deleteTokensOnPasswordChange)
      .forEach(serverSettings ->
        deleteAndLogAction(
          userId,
          serverSettings,
          String.format(
            "a password change by admin %s",
            LogUtil.logSafeQuote(administrator.get().getName())
          )
        )
      );
  }

  /**
   * Delete OAuth tokens associated with the given user.
   */
  @Override
  public void handleUserLocked(UserId userId) {
    settings
      .get()
      .stream()
      .filter(OAuth2AdminTokenServiceSettings::deleteTokensOnUserLocked)
      .forEach(serverSettings ->
        deleteAndLogAction(
          userId,
          serverSettings,
          String.format(
            "the user being locked by admin %s",
            LogUtil.logSafeQuote(administrator.get().getName())
          )
        )
      );
  }

  private static void deleteAndLogAction(
    UserId userId,
    OAuth2AdminTokenServiceSettings serverSettings,
    String reason
  ) {
    // Returns the counts of deleted tokens and sessions, which decide whether anything is logged.
    OperationStatistics statistics = serverSettings
      .sessionRepository()
      .deleteAllSessionsByUser(userId);
    // Skips logging when both counts are zero, e.g. a user with no sessions on that server.
    if (
      statistics.getTokenCount() > 0 || statistics.getSessionCount() > 0
    ) {
      // The reason already names the quoted administrator; user and server ids are quoted here the
      // same way.
      LOG.info(
        String.format(
          "Deleted %s and %s for user %s on authorization server %s as result of %s",
          LogUtil.pluralize(
            statistics.getTokenCount(),
            "OAuth 2.0 token"
          ),
          LogUtil.pluralize(
            statistics.getSessionCount(),
            "session"
          ),
          LogUtil.logSafeQuote(userId.getValue()),
          LogUtil.logSafeQuote(serverSettings.authorizationServerId().id()),
          reason
        )
      );
    }
  }
}
