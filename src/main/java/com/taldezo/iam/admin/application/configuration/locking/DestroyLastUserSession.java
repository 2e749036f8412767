/*
 * Reacts to an admin locking a user by terminating that user's last known global session. It looks
 * the user up through the configured UserPersister, clears the stored GSID and its update time,
 * and saves the user. Only then does it ask the AirlockControlCookieService to terminate the GSID,
 * followed by audit and user-trail log entries. A blank username or a user without a stored GSID
 * ends the call without any change.
 */
package com.taldezo.iam.admin.application.configuration.locking;

import com.taldezo.iam.admin.application.service.user.SessionLockBehavior;
import com.taldezo.iam.admin.domain.model.LogTypes;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Destroys the currently active user sessions upon lock by an admin.
 */
@Plugin(
    description =
        "<p>Destroys currently active user sessions when the user is locked by an admin in the Adminapp.</p>\n"
            + "<p>Note: This only works if the Adminapp is deployed behind the same Airlock Gateway (WAF) "
            + "as the Loginapp.</p>"
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DestroyLastUserSession implements SessionLockBehavior {

  private static final ELogger LOG = ELoggerFactory.getLogger(DestroyLastUserSession.class);

  /**
   * Required; both the GSID read and the save of the cleared user record go through this
   * persister.
   */
  @PluginProperty(
      optional = false,
      description =
          "<p>Used to read and terminate the GSID (global session id) information of the locked user.</p>\n"
              + "<p>Make sure that the selected user persister is configured for persisting the GSID.</p>")
  private UserPersister userPersister;

  @Override
  public void handleUserLocked(final String username, final AirlockControlCookieService controlCookieService) {
    // Rejects null, empty and whitespace-only names before any persister access.
    if (StringUtils.isBlank(username)) {
      LOG.debug("Not terminating session because username is missing.");
      return;
    }

    try {
      PersistentUser user = userPersister.getPersistentUserByName(username);
      String gsid = user.getLastKnownGlobalSessionID();
      if (StringUtils.isBlank(gsid)) {
        LOG.debug("Not terminating session because no GSID found.");
        return;
      }

      // Clearing and saving come before termination, so if makeUserPersistent throws, the session
      // is not terminated and no audit or trail entry is written.
      user.setLastKnownGlobalSessionID(null);
      user.setLastGlobalSessionIDUpdate(null);
      userPersister.makeUserPersistent(user);

      // The single GSID is passed as a one-element list.
      controlCookieService.terminateGSIDs(Arrays.asList(gsid));

      AuditLogger.log(LogTypes.ADMIN_ACTION_SAT,
          "Terminating session " + gsid + " of user \"" + username + "\" because of admin lock.");
      UserTrailLogger.log(username, "Terminating last session of user because of admin lock.");

    } catch (PersisterException e) {
      // Persister failures are logged and swallowed, so no exception from this method reaches the
      // caller.
      LOG.error(LogTypes.ADMIN_ACTION_SAT,
          "Cannot fetch user upon logout. Swallow exception to not interrupt logout", e
      );
    }
  }
}
