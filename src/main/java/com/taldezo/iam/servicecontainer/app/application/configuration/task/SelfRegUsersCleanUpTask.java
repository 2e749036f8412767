/*
 * Deletes self-registered user accounts through a plugin task built on AbstractSelfRegUsersTask.
 * The overridden doActionNotLoggedIn hook forwards each user it receives, with a reason, to
 * doAction, which writes log entries and then deletes the account through the configured
 * persister.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = """
        Server task that checks all self-registered users and deletes unused accounts. This prevents the database from
        being filled with inactive self-registered users. Self-registered users that have never logged in are deleted
        after a configurable number of minutes. If they have logged in at least once, this task will never delete them.""")
@PluginLicenseRestriction(moduleAffiliation = "SelfRegistration")
@Groups(groupSequence = { "Basic Settings", "Advanced Settings" },
		openGroups = "Basic Settings")
@NoArgsConstructor
public class SelfRegUsersCleanUpTask extends AbstractSelfRegUsersTask {

	private static final ELogger LOG = ELoggerFactory.getLogger(SelfRegUsersCleanUpTask.class);

	@Override
	protected ELogger getLogger() {
		return LOG;
	}

	// Writes the debug and user-trail entries before the delete and the audit entry after it, so
	// if deleteUser throws PersisterException the trail entry exists but no audit entry is
	// written. The cast requires the configuration's persister to be an ExtendedUserPersister; any
	// other type fails with ClassCastException.
	private void doAction(final PersistentUser user, final String reason,
			final UserIteratorTaskConfiguration config)
			throws PersisterException {
		String uid = user.getName();
		String logMsg = "Deleting user " + uid + " because: " + reason;
		getLogger().debug(logMsg);
		UserTrailLogger.log(uid, logMsg);
		((ExtendedUserPersister) config.getUserPersister()).deleteUser(uid);
		AuditLogger.log("The user " + LogUtil.quote(uid) + " was deleted by Self Reg Users Clean Up Task.");
	}

	@Override
	protected void doActionNotLoggedIn(final PersistentUser user, final String reason,
			final UserIteratorTaskConfiguration config) throws PersisterException {
		// Passes every user straight through with no further filtering.
		doAction(user, reason, config);
	}

	// Lombok generates a builder over these three parameters; an unset neverLoggedInMinutes
	// reaches super as null.
	@Builder
	public SelfRegUsersCleanUpTask(final ExtendedUserPersister userPersister, final UserIterator userIterator,
			final Integer neverLoggedInMinutes) {
		super(userPersister, userIterator, neverLoggedInMinutes);
	}
}
