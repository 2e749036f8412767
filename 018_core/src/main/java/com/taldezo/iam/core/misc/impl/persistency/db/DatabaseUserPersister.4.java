package com.taldezo.iam.core.misc.impl.persistency.db;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.application.configuration.contextdata.TypedContextDataItemConfig;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.LegacyContextDataItem;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.AuthUserBeanWithOriginalUser;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUpdateUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeUpdateUserEvent;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.eventbus.EventBus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.sql.Connection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * User persister backed by a JDBC table, registered as a configurable plug-in. Besides the user
 * persister contract it also provides extended user operations, sortable iteration and license
 * user counting.
 */
@Plugin(description = "Highly configurable persister using a relational database as user-repository. The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. Making changes persistent is achieved by multiple update statement executions on the user record within a transaction."
        + "<br/>"
        + "This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where clauses and search filters to select the set of users. It also allows to fetch role information from separate tables."
        + "<p><i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p>"
        + " <h4>How this plug-in finds a user record</h4>"
        + "There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. "
        + "The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). "
        + "The two variants differ in how the primary key is determined:<ol>"
        + "<li>The primary key for selecting the user record is the username itself. This is by far the most common and most efficient method to obtain user data."
        + "</li><li>The primary key is determined by a separate query including the username. The query can be configured. This way of selecting the user record"
        + " is more flexible but results in an additional select statement.</li></ol>")
@Groups(groupSequence = {"Basic Settings", "Data Selection and Defaults", "Query Optimization", "Table and Columns",
        "Context Data", "Event Listener Settings"}, openGroups = "Basic Settings")
public class DatabaseUserPersister extends DatabasePersisterBase
        implements UserPersister, ExtendedUserPersister, SortableUserIterator, LicenseUserCounter {
	private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserPersister.class);

	@PluginProperty(description = "Defines how connections to the database are obtained.", optional = false,
			displayName = "SQL Data Source")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SqlDataSource sqlDataSource;

	@StringProperty(suggestedValues = {"medusa_user",
	"medusa_admin"}, optional = false, description = "The name of the database table containing the user data.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String userTableName;

	@StringProperty(optional = true, suggestedValues = "auth_migration_date", description = "The name of the database column that holds the date until which the migration of the authentication method must be performed. The column type is either <code>DATETIME</code> or <code>TIMESTAMP</code> and its value may be <code>NULL</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colAuthMigrationDate;

	@StringProperty(optional = true, suggestedValues = "lock_reason", description = "The name of the database column contains the reason why the users is locked.<br/>This can be the hole description of the reason or a key to the string resource.<br/>This column type is either <code>CHAR</code> or <code>VARCHAR</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colUserLockReason;

	@StringProperty(optional = true, suggestedValues = "lock_date", description = "The name of the database column contains the timestamp of the user locking.<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colUserLockDate;

	@StringProperty(optional = true, suggestedValues = "failed_logins", description = "The name of the database column holding the number of consecutively failed logins. The type of this column is <code>NUMBER</code>.<br/>If this column is not specified, the failed logins are not counted.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colFailedLogins;

	@StringProperty(optional = true, suggestedValues = "total_logins", description = "The name of the database column holding the total number of successful logins. The type of this column is <code>NUMBER</code>.<br/>If this column is not specified, the successful logins are not counted.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colTotalLogins;

	@StringProperty(optional = true, suggestedValues = "pwd_lat_chg", description = "The name of the database column with the date and time of the latest password change.<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.<br/>")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colLatestPasswordChange;

	@StringProperty(optional = true, suggestedValues = "pwd_next_chg", description = "The name of the database column with the date and time of next enforced password change.<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.<br/>")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colNextEnforcedPasswordChange;

	@StringProperty(optional = true, suggestedValues = "not_valid_after", description = "The name of the database column indicating the point in time after which a user record is considered not valid anymore. The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colUserNotValidAfter;

	@StringProperty(optional = true, suggestedValues = "not_valid_before", description = "The name of the database column indicating the point in time before which a user record is considered not valid yet. The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colUserNotValidBefore;

	@StringProperty(optional = true, suggestedValues = "lat_succ_login", description = "Name of the database column with the timestamp of the latest successful login. The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colLatestSuccessfulLogin;

	@StringProperty(optional = true, suggestedValues = "lat_succ_login2", description = "Name of the database column with the timestamp of the second latest successful login. The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colSecondLatestSuccessfulLogin;

	@StringProperty(optional = true, suggestedValues = "lat_login_attempt", description = "Name of the database column with the timestamp of the latest attempted login (regardless of success or failure). The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colLatestLoginAttempt;

	@StringProperty(optional = true, suggestedValues = "first_login", description = "Name of the database column with the timestamp of very first login of this user. The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
	@GroupProperty(groupIdentifier = "Table and Columns")
	private String colFirstLogin;

	// This bus must be set before makeUserPersistent is called. It is dereferenced only after the
	// commit, so a missing bus would fail after the data was already written.
	private EventBus userChangeEventBus;

	// Persists a user by comparing each mapped column between a baseline and the in-memory bean,
	// writing only the differences within a single transaction. A null user raises
	// IllegalArgumentException. A user that is not a PersistentUserWithPassword raises
	// PersisterException. Both are thrown before any connection is opened, so they are never
	// wrapped.
	@SuppressFBWarnings("REC_CATCH_EXCEPTION")
	@Override
	public void makeUserPersistent(PersistentUser persistentUser)
			throws NotFoundException, NotUniqueException, PersisterException {
		// startTime feeds both the debug timing at the end and the failure report in the catch
		// blocks.
		long startTime = System.currentTimeMillis();
		if (persistentUser == null) {
			throw new IllegalArgumentException("persistent user null");
		}
		if (!(persistentUser instanceof PersistentUserWithPassword)) {
			throw new PersisterException("This persister expects persistent users to be of type (or a subtype) "
					+ PersistentUserWithPassword.class.getName());
		}
		BeforeUpdateUserEvent beforeUpdateUserEvent = new BeforeUpdateUserEvent((PersistentUserWithPassword)persistentUser);
		// The vetoable event is posted before any database access. Listeners see the intended
		// state before a connection is taken.
		postVetoableEvent(beforeUpdateUserEvent);
		AuthUserBean userInMemory;
		userInMemory = AuthUserBeanImpl.convert(persistentUser);

		String username = userInMemory.getName();

		AuthUserBean userOnDb;
		Connection conn = null;

		try {
			conn = sqlDataSource.getConnection();
			// The connection must accept writes, and autocommit is turned off. All column updates
			// and the audit update then commit together, or are rolled back together.
			conn.setReadOnly(false);
			conn.setAutoCommit(false);
			// This read is needed even when the caller supplies its own baseline, because its
			// internal data feeds the audit column update at the end.
			UserWithInternalData userWithInternalData = getPersistentUserByNameInternal(conn, username, false);

			// The baseline for the comparisons decides which columns get written. If the caller
			// still holds the bean it originally loaded, only fields changed against that copy are
			// written, so concurrent changes to other columns in the row survive. Otherwise the
			// row just read inside this transaction is the baseline.
			if (persistentUser instanceof AuthUserBeanWithOriginalUser) {
				AuthUserBeanWithOriginalUser authUserBeanWithOriginalUser = (AuthUserBeanWithOriginalUser)persistentUser;
				userOnDb = authUserBeanWithOriginalUser.getOriginalAuthUserBean();
			} else {
				userOnDb = userWithInternalData.getUser();
			}

			// Every update binds usernameToUse in its where clause, while log messages keep the
			// plain username. The lookup runs on the same transactional connection as the updates.
			String usernameToUse = lookupUsernameByCustomQuery(conn, username, this.userNameResolveQuery);

			// The guard avoids building both bean strings when debug logging is off.
			if (LOG.isDebugEnabled()) {
				LOG.debug("saving user to db: user on db is " + userOnDb.toString() + "  -- user to be saved is "
						+ persistentUser);
			}

			// going through all user fields, checking for modification and
			// updating the DB accordingly.

			boolean recordUpdated = false;
			// Each result is combined with a non-short-circuit |=, so every column is compared and
			// written even after an earlier one reported a change. Switching to || would silently
			// skip all later updates once one column had changed.
			recordUpdated |= updateIntValue(conn, userTableName, colFailedLogins, wherePartOfPreparedStatement(),
					userOnDb.getFailedLogins(), userInMemory.getFailedLogins(),
					"Updating number of failed logins for user \"" + username + "\".", usernameToUse);
			recordUpdated |= updateIntValue(conn, userTableName, colFailedLoginsBeforeLatestLogin, wherePartOfPreparedStatement(),
					userOnDb.getFailedLoginsBeforeLatestSuccessfulLogin(), userInMemory.getFailedLoginsBeforeLatestSuccessfulLogin(),
					"Updating number of failed logins before latest successful login for user \"" + username + "\".", usernameToUse);
			recordUpdated |= updateStringValue(conn, userTableName, colFailedTokenCounts,
					wherePartOfPreparedStatement(), userOnDb.getFailedTokenCounts(),
					userInMemory.getFailedTokenCounts(), "Updating failed token counts for user \"" + username + "\".", false, usernameToUse);

			recordUpdated |= updateIntValue(conn, userTableName, colTotalLogins, wherePartOfPreparedStatement(),
					userOnDb.getTotalLogins(), userInMemory.getTotalLogins(),
					"Updating total number of logins for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateBooleanValue(conn, userTableName, colPasswordOrderedFlag, wherePartOfPreparedStatement(),
					userOnDb.getOrderPasswordFlag(), userInMemory.getOrderPasswordFlag(),
					"Updating password-order-flag for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateStringValue(conn, userTableName, colPasswordOrderedUser,
					wherePartOfPreparedStatement(), userOnDb.getPasswordOrderUser(),
					userInMemory.getPasswordOrderUser(), "Updating password-order-user for user \"" + username + "\".",
					false, usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colPasswordOrderedDate,
					wherePartOfPreparedStatement(), userOnDb.getPasswordOrderDate(),
					userInMemory.getPasswordOrderDate(), "Updating password-order-date for user \"" + username + "\".",
					usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colPasswordDeliveryDate,
					wherePartOfPreparedStatement(), userOnDb.getPasswordDeliveryDate(),
					userInMemory.getPasswordDeliveryDate(), "Updating password delivery date for user \"" + username + "\".",
					usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colPasswordGenerationDate,
					wherePartOfPreparedStatement(), userOnDb.getPasswordGenerationDate(),
					userInMemory.getPasswordGenerationDate(), "Updating password generation date for user \"" + username + "\".",
					usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colLatestPasswordChange,
					wherePartOfPreparedStatement(), userOnDb.getLatestPasswordChangeTimestamp(),
					userInMemory.getLatestPasswordChangeTimestamp(),
					"Updating latest password change date for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colNextEnforcedPasswordChange,
					wherePartOfPreparedStatement(), userOnDb.getNextEnforcedChangeTimestamp(),
					userInMemory.getNextEnforcedChangeTimestamp(),
					"Updating next enforced password change date for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateIntValue(conn, userTableName, colFailedPasswordResets,
					wherePartOfPreparedStatement(), userOnDb.getFailedPasswordResets(),
					userInMemory.getFailedPasswordResets(), "Updating failed password resets for user \"" + username + "\".",
					usernameToUse);

			recordUpdated |= updateStringValue(conn, userTableName, colAuthMethod, wherePartOfPreparedStatement(),
					userOnDb.getAuthMethod(), userInMemory.getAuthMethod(),
					"Updating auth method for user \"" + username + "\".", false, usernameToUse);

			recordUpdated |= updateStringValue(conn, userTableName, colNextAuthMethod, wherePartOfPreparedStatement(),
					userOnDb.getNextAuthMethod(), userInMemory.getNextAuthMethod(),
					"Updating next auth method for user \"" + username + "\".", false, usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colAuthMigrationDate,
					wherePartOfPreparedStatement(), userOnDb.getAuthMigrationDate(),
					userInMemory.getAuthMigrationDate(), "Updating auth migration date for user \"" + username + "\".",
					usernameToUse);

			recordUpdated |= updateBooleanValue(conn, userTableName, colUserLocked, wherePartOfPreparedStatement(),
					userOnDb.isLocked(), userInMemory.isLocked(), "Updating locked flag for user \"" + username + "\".", usernameToUse);

			// The database value is compared with the trimmed lock reason rather than the raw
			// in-memory text. A reason longer than the trimmed form is therefore not treated as
			// changed on every save.
			recordUpdated |= updateStringValue(conn, userTableName, colUserLockReason, wherePartOfPreparedStatement(),
					userOnDb.getLockReason(), trimLockReasonTo50Chars(userInMemory),
					"Updating lock reason for user \"" + username + "\".", false, usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colUserLockDate, wherePartOfPreparedStatement(),
					userOnDb.getLockDate(), userInMemory.getLockDate(),
					"Updating lock datetime date for user \"" + username + "\".", usernameToUse);

			// result here is negated because in DB we handle the valid flag, but
			// in the interface it's invalid flag.
			recordUpdated |= updateBooleanValue(conn, userTableName, colUserValid, wherePartOfPreparedStatement(),
					!userOnDb.getInvalidFlag(), !userInMemory.getInvalidFlag(),
					"Updating valid flag for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colUserNotValidBefore, wherePartOfPreparedStatement(),
					userOnDb.getValidFrom(), userInMemory.getValidFrom(),
					"Updating valid-from date (not valid before date) for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colUserNotValidAfter, wherePartOfPreparedStatement(),
					userOnDb.getValidTo(), userInMemory.getValidTo(),
					"Updating valid-to date (not valid after date) for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colLatestLoginAttempt, wherePartOfPreparedStatement(),
					userOnDb.getLatestLoginAttempt(), userInMemory.getLatestLoginAttempt(),
					"Updating latest login attempt datetime date for user \"" + username + "\".", usernameToUse);
			recordUpdated |= updateDatetimeValue(conn, userTableName, colFirstLogin, wherePartOfPreparedStatement(),
					userOnDb.getFirstLogin(), userInMemory.getFirstLogin(),
					"Updating very first login datetime date for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateIntValue(conn, userTableName, colUnlockAttempts, wherePartOfPreparedStatement(),
					userOnDb.getUnlockAttempts(), userInMemory.getUnlockAttempts(),
					"Updating number of failed unlock attempts for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colLatestUnlockAttempt, wherePartOfPreparedStatement(),
					userOnDb.getLatestUnlockAttempt(), userInMemory.getLatestUnlockAttempt(),
					"Updating latest unlock attempt for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateBooleanValue(conn, userTableName, getColSelfRegisteredFlag(), wherePartOfPreparedStatement(),
					userOnDb.isSelfRegistered(), userInMemory.isSelfRegistered(),
					"Updating self-registered flag for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, getColSelfRegistrationDate(), wherePartOfPreparedStatement(),
					userOnDb.getSelfRegistrationDate(), userInMemory.getSelfRegistrationDate(),
					"Updating self-registration date for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateIntValue(conn, userTableName, colChannelVerificationResends,
					wherePartOfPreparedStatement(), userOnDb.getChannelVerificationResends(),
					userInMemory.getChannelVerificationResends(), "Updating number of channel verification resends for user \""
							+ username + "\".",
					usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colLatestSuccessfulLogin,
					wherePartOfPreparedStatement(), userOnDb.getLatestSuccessfulLogin(), userInMemory.getLatestSuccessfulLogin(),
					"Updating latest successful login datetime date for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colSecondLatestSuccessfulLogin,
					wherePartOfPreparedStatement(), userOnDb.getSecondLatestSuccessfulLogin(),
					userInMemory.getSecondLatestSuccessfulLogin(),
					"Updating second latest successful login datetime date for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateBooleanValue(conn, userTableName, colPasswordChangeForced, wherePartOfPreparedStatement(),
					userOnDb.passwordChangeForced(), userInMemory.passwordChangeForced(),
					"Updating password-change-forced flag for user \"" + username + "\".", usernameToUse);

			/*
			 * Roles handling: the roles on the database and in memory are
			 * converted to their string form, and the role set to write is
			 * computed from both.
			 */
			String[] sortedRolesOnDb = userOnDb.getRoles().stream().map(Role::formatRole).toList()
					.toArray(new String[]{});
			String[] sortedRolesInMemory = userInMemory.getRoles().stream().map(Role::formatRole).toList()
					.toArray(new String[]{});

			Set<String> rolesToWrite = computeRolesToWrite(sortedRolesOnDb, sortedRolesInMemory);

			// The old value is built as a set from the baseline roles, so ordering and duplicate
			// role strings do not count as a change. The new value is the set computed from both
			// role arrays.
			recordUpdated |= updateStringSetValue(conn, userTableName, colRoleString,
					wherePartOfPreparedStatement(), userOnDb.getRoles().stream()
							.map(Role::formatRole).collect(Collectors.toSet()),
					rolesToWrite, "Updating granted roles for user \"" + username + "\".", false, usernameToUse);

			recordUpdated |= updateBinaryValue(conn, userTableName, colPassword, wherePartOfPreparedStatement(),
					userOnDb.getPasswordHash(), userInMemory.getPasswordHash(),
					"Updating password hash for user \"" + username + "\".", isPwdHashStringType, true, usernameToUse);

			recordUpdated |= updateStringValue(conn, userTableName, colLastGSID, wherePartOfPreparedStatement(),
					userOnDb.getLastKnownGlobalSessionID(), userInMemory.getLastKnownGlobalSessionID(),
					"Updating global session id for user \"" + username + "\".", false, usernameToUse);

			recordUpdated |= updateDatetimeValue(conn, userTableName, colLastGSIDDate, wherePartOfPreparedStatement(),
					userOnDb.getLastGlobalSessionIDUpdate(), userInMemory.getLastGlobalSessionIDUpdate(),
					"Updating global session id update timestamp for user \"" + username + "\".", usernameToUse);

			recordUpdated |= updateBooleanValue(conn, userTableName, colSecretQuestionsEnabled,
					wherePartOfPreparedStatement(), userOnDb.isSecretQuestionsEnabled(),
					userInMemory.isSecretQuestionsEnabled(),
					"Updating secret questions enabled/disabled flag for user \"" + username + "\".", usernameToUse);

			// Legacy items marked readonly on update are skipped whether or not they changed.
			// Typed readonly items are skipped, with a debug line, only when the accessor reports
			// a change. Unchanged readonly typed items still go through updateTypedValue.
			for (ContextDataItemConfig mapping : contextDataColumns) {
				Object contextDataValue = userInMemory.getContextData().get(mapping.getContextDataName());
				String columnName = mapping.getDatabaseColumnName();
				Object valueOnDb = userOnDb.getContextData().get(mapping.getContextDataName());
				if (mapping instanceof LegacyContextDataItem) {
					if (mapping.isReadonlyOnUpdate()) {
						continue;
					}

					recordUpdated |= updateObjectValue(conn, userTableName, columnName, wherePartOfPreparedStatement(),
							valueOnDb, contextDataValue, "Updating context data for user \"" + username + "\".", false,
							usernameToUse);
				} else if (mapping instanceof TypedContextDataItemConfig typedMapping) {
					if (mapping.isReadonlyOnUpdate() && typedMapping.getDatabaseAccessor().isUpdateNecessary(valueOnDb, contextDataValue)) {
						LOG.debug("Not updating modified but readonly context data field " + LogUtil.quote(mapping.getContextDataName()));
						continue;
					}
					recordUpdated |= updateTypedValue(conn, userTableName, columnName, wherePartOfPreparedStatement(), typedMapping.getDatabaseAccessor(),
							valueOnDb, contextDataValue, "Updating context data for user \"" + username + "\".", usernameToUse);
				} else {
					// This runtime exception is caught by the generic handler below. The
					// transaction is rolled back and the error reaches the caller as a
					// PersisterException.
					throw new IllegalStateException("Unknown maping type: " + mapping.getClass().getName());
				}
			}

			// Audit columns are touched only when at least one column was written. A save with no
			// changes leaves them as they are, though the transaction is still committed.
			if (recordUpdated) {
				updateAuditColumns(conn, username, userWithInternalData, usernameToUse, false);
			}

			// Commit happens only after all columns, context data and audit columns have been
			// processed without an exception.
			conn.commit();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Committed updates for user " + persistentUser);
				LOG.debug("Committing user " + persistentUser.getName() + " to DB took "
						+ elapsedTimeInMsSince(startTime) + " ms");
			}
		} catch (NotFoundException | NotUniqueException e) {
			reportException(persistentUser, startTime);
			rollbackAfterException(conn, e);
			throw e;

		} catch (Exception e) {
			reportException(persistentUser, startTime);
			rollbackAfterException(conn, e);
			throw new PersisterException(
					"Error while updating user with name " + LogUtil.logSafeQuote(username) + ": " + e.getMessage(), e);
		} finally {
			// This runs on every path, including after a commit, a rethrow or a wrapped failure.
			closeConnectionIgnoringExceptions(conn);
		}
		// This event is posted only after a successful commit, since every failure leaves the
		// method by an exception before this point. It carries the baseline bean and the in-memory
		// bean, and is sent after the connection has been closed.
		userChangeEventBus.post(new AfterUpdateUserEvent(userOnDb, userInMemory));

	}

}
