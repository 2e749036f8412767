/*
 * Deletes a user's stored OAuth2 and OIDC sessions when the user logs out, changes password or is
 * locked, once for each settings entry that enables it. Password change, lock, and logout with the
 * ALL strategy delete every session of the user through that server's repository. Logout with the
 * SESSION strategy deletes only the session ids recorded in the current user session for that
 * server. Both providers are resolved on each event, so the settings list and the current user
 * session are read fresh every time. Each deletion is logged with counts, user id, server id and
 * reason.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.collection.IamCollections;
import com.taldezo.iam.base.misc.collection.Pair;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.oauth.OAuth2UserTokenService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.oauth2.session.OAuth2UserAgentSessions;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessions;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.session.OperationStatistics;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This implementation of {@link OAuth2UserTokenService} handles the deletion of OAuth2 user tokens
 * on logout, locked users and password changes according the settings of the authorization servers.
 */
public final class OAuth2UserTokenServiceImpl implements OAuth2UserTokenService {

  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2UserTokenServiceImpl.class);
  /**
   * get() is called on every event. handleLogout calls it twice, once for each strategy pass.
   */
  private final Provider<List<OAuth2TokenServiceSettings>> settings;
  private final Provider<UserSession> userSession;

  @Inject
  public OAuth2UserTokenServiceImpl(final Provider<List<OAuth2TokenServiceSettings>> settings,
                                    final Provider<UserSession> userSession) {
    this.settings = settings;
    this.userSession = userSession;
  }

  @Override
  public void handleLogout(final UserId userId) {
    // ALL settings are handled first, then SESSION settings. A strategy is exactly one enum value,
    // so each setting passes at most one filter. The session-id map is rebuilt inside the lambda
    // for every SESSION setting.
    settings.get().stream()
        .filter(settings -> settings.tokenDeletionStrategyOnLogout().deleteAllTokens())
        .forEach(setting -> deleteAllUserSessionsAndLogAction(userId, setting, "logout"));
    settings.get().stream()
        .filter(settings -> settings.tokenDeletionStrategyOnLogout().deleteSessionTokens())
        .forEach(setting ->
            deleteCurrentUserSessionAndLogAction(getAsIdToUserAgentSessionIds(), setting, userId, "logout"));
  }

  @Override
  public void handlePasswordChange(final UserId userId) {
    settings.get().stream()
        .filter(OAuth2TokenServiceSettings::isDeleteTokensOnPasswordChange)
        .forEach(setting -> deleteAllUserSessionsAndLogAction(userId, setting, "password change"));
  }

  @Override
  public void handleUserLocked(final UserId userId) {
    settings.get().stream()
        .filter(OAuth2TokenServiceSettings::isDeleteTokensOnUserLocked)
        .forEach(setting -> deleteAllUserSessionsAndLogAction(userId, setting, "user lock"));
  }

  @SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION", justification = "logReason is not user defined input")
  private static void deleteAllUserSessionsAndLogAction(final UserId id,
                                                        final OAuth2TokenServiceSettings setting,
                                                        final String logReason) {
    var statistics = deleteAllUserSessions(id, setting);
    // The log line is skipped only when both counts are zero. For example, 2 tokens and 0 sessions
    // are still logged.
    if (statistics.getTokenCount() > 0 || statistics.getSessionCount() > 0) {
      LOG.info(String.format("Deleted %s and %s for user %s on authorization server %s as result of a %s.",
          LogUtil.pluralize(statistics.getTokenCount(), "OAuth 2.0 token"),
          LogUtil.pluralize(statistics.getSessionCount(), "session"),
          LogUtil.logSafeQuote(id.getValue()),
          LogUtil.logSafeQuote(setting.authorizationServerId().id()),
          logReason));
    }
  }

  private static OperationStatistics deleteAllUserSessions(final UserId id, final OAuth2TokenServiceSettings setting) {
    return setting.extendedSessionRepository().deleteAllSessionsByUser(id);
  }

  /**
   * Collects (server id, session id) pairs from both the OIDC and the OAuth2 session attributes. A
   * missing attribute adds an empty list. The pairs are then grouped by server id. For example,
   * (A,s1),(B,s2),(A,s3) becomes {A:[s1,s3], B:[s2]}.
   */
  private Map<AuthorizationServerId, List<OAuth2SessionId>> getAsIdToUserAgentSessionIds() {
    var oidcSessions = userSession.get().findUserSessionAttribute(OidcUserAgentSessions.class)
        .map(OidcUserAgentSessions::authorizationServerSessions).orElse(List.of());
    var oAuth2Sessions = userSession.get().findUserSessionAttribute(OAuth2UserAgentSessions.class)
        .map(OAuth2UserAgentSessions::authorizationServerSessions).orElse(List.of());

    return IamCollections.mergeCollections(oidcSessions, oAuth2Sessions).stream()
        .collect(Collectors.groupingBy(Pair::getFirst, Collectors.mapping(Pair::getSecond, Collectors.toList())));
  }

  @SuppressFBWarnings(value = "FORMAT_STRING_MANIPULATION", justification = "logReason is not user defined input")
  private static void deleteCurrentUserSessionAndLogAction(
      final Map<AuthorizationServerId, List<OAuth2SessionId>> asIdToSessionIds,
      final OAuth2TokenServiceSettings setting,
      final UserId id,
      final String logReason
  ) {
    var asId = setting.authorizationServerId();
    // A server with no recorded session in the current user session is skipped, with no deletion
    // and no log.
    if (!asIdToSessionIds.containsKey(asId)) {
      return;
    }

    var sessionIds = asIdToSessionIds.get(asId);

    // Deletion goes by session id alone, and the user id is used only for logging. The logged
    // count is the number of ids passed in, not a result from the repository.
    setting.extendedSessionRepository().delete(sessionIds);
    LOG.info(String.format("Deleted %s for user %s on authorization server %s as result of a %s.",
        LogUtil.pluralize(sessionIds.size(), "session"),
        LogUtil.logSafeQuote(id.getValue()),
        LogUtil.logSafeQuote(asId.id()),
        logReason));
  }
}
