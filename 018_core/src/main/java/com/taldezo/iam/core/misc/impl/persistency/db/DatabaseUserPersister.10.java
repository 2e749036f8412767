package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.Consumer;

/**
 * <p>
 * Highly configurable persister using a relational database as user-repository. The database is accessed via JDBC.
 * It fetches the data of a user by directly executing a prepared statement.
 * Making changes persistent is achieved by multiple update statement executions on the user record within a transaction.<br/>
 * This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where
 * clauses and search filters to select the set of users. It also allows to fetch role information from separate tables.
 * </p><p>
 * <i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.
 * </p>
 * <h4>How this plug-in finds a user record</h4>
 * There are two ways how this plugin finds a user record for getting user data, updating user data and deleting
 * user data. The user record is always fetched using a select statement given a primary key and applying the
 * configured filters (additional where clause). The two variants differ in how the primary key is determined:
 * <ol><li>
 *       The primary key for selecting the user record is the username itself.
 * This is by far the most common and most efficient method to obtain user data.</li>
 * <li>
 *       The primary key is determined by a separate query including the username.
 *       The query can be configured. This way of selecting the user record is more flexible but results
 *       in an additional select statement.</li></ol>
 */
@Plugin(
    description = "Highly configurable persister using a relational database as user-repository. The database is " +
                  "accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. " +
                  "Making changes persistent is achieved by multiple update statement executions " +
                  "on the user record within a transaction.<br/>" +
                  "This plug-in is very flexible in that most database columns are optional and it allows you to " +
                  "specify extra where clauses and search filters to select the set of users. It also allows to fetch " +
                  "role information from separate tables.<p><i>Note:</i> This persister also supports insertion and " +
                  "deletion of users and can be used to iterate over users.</p>" +
                  " <h4>How this plug-in finds a user record</h4>" +
                  "There are two ways how this plugin finds a user record for getting user data, " +
                  "updating user data and deleting user data. " +
                  "The user record is always fetched using a select statement given a primary key " +
                  "and applying the configured filters (additional where clause). " +
                  "The two variants differ in how the primary key is determined:" +
                  "<ol><li>" +
                  "The primary key for selecting the user record is the username itself. " +
                  "This is by far the most common and most efficient method to obtain user data." +
                  "</li>" +
                  "<li>" +
                  "The primary key is determined by a separate query including the username. " +
                  "The query can be configured. This way of selecting the user record is more flexible but results " +
                  "in an additional select statement.</li></ol>")
@Groups(
    groupSequence = { "Basic Settings",
                      "Data Selection and Defaults",
                      "Query Optimization",
                      "Table and Columns",
                      "Context Data",
                      "Event Listener Settings" },
    openGroups    = { "Basic Settings" } )
public class DatabaseUserPersister extends DatabasePersisterBase
    implements UserPersister, ExtendedUserPersister, SortableUserIterator, LicenseUserCounter {

    // =================================================================================================================

    @StringProperty(
        suggestedValues = "username",
        optional = false,
        description = "The name of the database column with the username. This column is directly used " +
                      "to search the user unless a separate username-resolve-query (see separate configuration " +
                      "property) is specified.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    @StringProperty(
        optional = true,
        suggestedValues = "auth_migration_date",
        description = "The name of the database column that holds the date until which the migration of the " +
                      "authentication method must be performed. The column type is either " +
                      "<code>DATETIME</code> or <code>TIMESTAMP</code> and its value may be <code>NULL</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colAuthMigrationDate;

    @StringProperty(
        optional = true,
        suggestedValues = "lock_reason",
        description = "The name of the database column contains the reason why the users is locked.<br/>" +
                      "This can be the hole description of the reason or a key to the string resource.<br/>" +
                      "This column type is either <code>CHAR</code> or <code>VARCHAR</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockReason;

    @StringProperty(
        optional = true,
        suggestedValues = "lock_date",
        description = "The name of the database column contains the timestamp of the user locking.<br/>" +
                      "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockDate;

    @StringProperty(
        optional = true,
        suggestedValues = "failed_logins",
        description = "The name of the database column holding the number of consecutively failed logins. " +
                      "The type of this column is <code>NUMBER</code>.<br/>" +
                      "If this column is not specified, the failed logins are not counted.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFailedLogins;

    @StringProperty(
        optional = true,
        suggestedValues = "total_logins",
        description = "The name of the database column holding the total number of successful logins. " +
                      "The type of this column is <code>NUMBER</code>.<br/>" +
                      "If this column is not specified, the successful logins are not counted.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colTotalLogins;

    @StringProperty(
        optional = true,
        suggestedValues = "pwd_lat_chg",
        description = "The name of the database column with the date and time of the latest password change.<br/>" +
                      "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.<br/>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestPasswordChange;

    @StringProperty(
        optional = true,
        suggestedValues = "pwd_next_chg",
        description = "The name of the database column with the date and time of next enforced password change.<br/>" +
                      "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.<br/>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextEnforcedPasswordChange;

    @StringProperty(
        optional = true,
        suggestedValues = "not_valid_after",
        description = "The name of the database column indicating the point in time after which " +
                      "a user record is considered not valid anymore. " +
                      "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidAfter;

    @StringProperty(
        optional = true,
        suggestedValues = "not_valid_before",
        description = "The name of the database column indicating the point in time before which " +
                      "a user record is considered not valid yet. " +
                      "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidBefore;

    @StringProperty(
        optional = true,
        suggestedValues = "lat_succ_login",
        description = "Name of the database column with the timestamp of the latest successful login. " +
                      "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestSuccessfulLogin;

    @StringProperty(
        optional = true,
        suggestedValues = "lat_succ_login2",
        description = "Name of the database column with the timestamp of the second latest successful login. " +
                      "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSecondLatestSuccessfulLogin;

    @StringProperty(
        optional = true,
        suggestedValues = "lat_login_attempt",
        description = "Name of the database column with the timestamp of the latest attempted login " +
                      "(regardless of success or failure). " +
                      "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestLoginAttempt;

    @StringProperty(
        optional = true,
        suggestedValues = "first_login",
        description = "Name of the database column with the timestamp of very first login of this user. " +
                      "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFirstLogin;

    @StringProperty(
        optional = true,
        suggestedValues = "self_registration_date",
        description = "Name of the database column with the timestamp of the user's self-registration. " +
                      "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSelfRegistrationDate;

    // =================================================================================================================

    /**
     * Class for managing the prepared statement for getting user data
     */
    public final class PersistentUserByNameQuery {

        // builds a user bean from the current row of the given result set
        public AuthUserBeanImpl createUserFromResultSet(ResultSet rs, Optional<String> usernameOverride)
                throws SQLException {
            byte[] passwordHash = null;

            if (colPassword != null) {
                // exceptionMessage is overwritten before every read so that it always names the
                // last step started; an SQLException thrown by that read can then be reported with
                // this text.
                exceptionMessage = "reading password (hash) from column \"" + colPassword + "\"";
                if (isPwdHashStringType) {
                    String s = rs.getString(colPassword);
                    passwordHash = s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    // password hashes are stored in binary form
                    passwordHash = getByteArray(rs.getObject(colPassword), null);
                }
            }

            // orElse evaluates its argument eagerly, so the username column is read even when an
            // override is given; the column must therefore be present in every result set passed
            // in, or getString throws.
            String username = usernameOverride.orElse(rs.getString(colUserName));
            AuthUserBeanImpl user = new AuthUserBeanImpl(username, null, passwordHash);

            // The bean's current value is passed as the default, so if the helper falls back to
            // the default, the bean keeps the state it got from its constructor.
            readBoolean(colPasswordChangeForced, rs, user.passwordChangeForced(), user::forcePasswordChange,
                "pwd-change-forced flag");

            readDate(colPasswordDeliveryDate, rs, user::setPasswordDeliveryDate, "password delivery date");

            // Only configured columns are read. If none are configured, the setter is never called
            // and the bean keeps its initial value.
            if (!colOtherCredentialsDeliveryTimestampList.isEmpty()) {
                List<Date> l = new ArrayList<>();
                for (String colName : colOtherCredentialsDeliveryTimestampList) {
                    exceptionMessage = "reading delivery date/time of other credential from column \"" + colName + "\"";
                    Date date = getDatetime(rs, colName, null);
                    // NULL columns are dropped, so the array can be shorter than the column list.
                    // Three columns with the middle one NULL give two dates, in column order.
                    if (date != null) {
                      l.add(date);
                    }
                }
                user.setOtherCredentialsDeliveryDates(l.toArray(new Date[]{}));
            }

            readDate(colPasswordGenerationDate, rs, user::setPasswordGenerationDate, "password generation date");

            readDate(colLatestPasswordChange, rs, user::setLatestPasswordChangeTimestamp,
                "latest password change date");

            readDate(colNextEnforcedPasswordChange, rs, user::setNextEnforcedPasswordChangeTimestamp,
                "next enforced password change date");

            readBoolean(colPasswordOrderedFlag, rs, user.getOrderPasswordFlag(), user::setOrderPasswordFlag,
                "password order flag");

            readString(colPasswordOrderedUser, rs, user::setPasswordOrderUser, "password order user");

            readDate(colPasswordOrderedDate, rs, user::setPasswordOrderDate, "password order date");

            readInt(colFailedPasswordResets, rs, user::setFailedPasswordResets,
                "number of failed password resets");

            readString(colAuthMethod, rs, user::setAuthMethod, "authMethod field");
            readString(colNextAuthMethod, rs, user::setNextAuthMethod, "nextAuthMethod field");
            readDate(colAuthMigrationDate, rs, user::setAuthMigrationDate, "authMigrationDate field");

            readBoolean(colUserLocked, rs, user.isLocked(), user::setLocked, "user-locked flag");

            readString(colUserLockReason, rs, user::setLockReason, "user-locked reason");

            readDate(colUserLockDate, rs, user::setLockDate, "user-locked date");

            readInt(colFailedLogins, rs, user::setFailedLogins, "number of failed logins");
            readInt(colFailedLoginsBeforeLatestLogin, rs, user::setFailedLoginsBeforeLatestSuccessfulLogin,
                        "number of failed logins before latest successful login");
            readString(colFailedTokenCounts, rs, user::setFailedTokenCounts, "failed token counts");

            readInt(colTotalLogins, rs, user::setTotalLogins, "total number of logins");

            // The role column holds one comma-separated string. The whole value is trimmed, but
            // single tokens are not, so " a, b " yields "a" and " b" for Role.parseRole.
            if (colRoleString != null) {
                exceptionMessage = "reading granted roles flag from column \"" + colRoleString + "\"";
                String pcf = rs.getString(colRoleString);
                if (pcf != null) {
                    // StringTokenizer skips empty tokens, so "a,,b" yields two roles, and an empty
                    // or blank value yields none.
                    StringTokenizer stok = new StringTokenizer(pcf.trim(), ",");
                    while (stok.hasMoreTokens()) {
                        user.addRole(Role.parseRole(stok.nextToken()));
                    }
                }
            }

            // The column stores validity but the bean stores an invalid flag, hence the negation.
            // If the helper yields the default false, the user ends up marked invalid.
            readBoolean(colUserValid, rs, false, v -> user.setInvalidFlag(!v), "user-valid flag");

            readDate(colUserNotValidAfter, rs, user::setValidTo, "user-not-valid-after date");
            readDate(colUserNotValidBefore, rs, user::setValidFrom, "user-not-valid-before date");

            readDate(colLatestSuccessfulLogin, rs, user::setLatestSuccessfulLogin, "timestamp of latest successful login");

            readDate(colSecondLatestSuccessfulLogin, rs, user::setSecondLatestSuccessfulLogin, "timestamp of second latest successful login");

            readDate(colLatestLoginAttempt, rs, user::setLatestLoginAttempt, "timestamp of latest login attempt ");

            readDate(colFirstLogin, rs, user::setFirstLogin, "timestamp of first successful login");
            readInt(colUnlockAttempts, rs, user::setUnlockAttempts, "number of unlock attempts");
            readDate(colLatestUnlockAttempt, rs, user::setLatestUnlockAttempt, "timestamp of latest unlock attempt");
            // Self-registration defaults to false when the helper falls back to the default.
            readBoolean(colSelfRegisteredFlag, rs, false, user::setSelfRegistered, "self-registered flag");
            readDate(colSelfRegistrationDate, rs, user::setSelfRegistrationDate, "timestamp of self-registration");

            readInt(colChannelVerificationResends, rs, user::setChannelVerificationResends, "number of channel verification resends");

            readString(colLastGSID, rs, user::setLastKnownGlobalSessionID, "last GSID");
            readDate(colLastGSIDDate, rs, user::setLastGlobalSessionIDUpdate, "last GSID update timestamp");
            // Unlike the other flags, secret questions default to enabled when the helper falls
            // back to the default.
            readBoolean(colSecretQuestionsEnabled, rs, true, user::setSecretQuestionsEnabled, "ecret-questions-enabled flag");

            return user;
        }

        /**
         * A null column name means the attribute is not configured, and the bean is left
         * untouched. ResultSet.getInt returns 0 for SQL NULL, so a NULL column sets 0 rather than
         * leaving the value unset.
         */
        private void readInt(String colName, ResultSet rs, Consumer<Integer> setFunction, String description) throws SQLException {
            if (colName != null) {
                exceptionMessage = "reading " + description + " from column " + LogUtil.quote(colName);
                int value = rs.getInt(colName);
                setFunction.accept(value);
            }
        }

        /**
         * A NULL column is passed on as null, so it overwrites any value already in the bean.
         */
        private void readString(String colName, ResultSet rs, Consumer<String> setFunction, String description) throws SQLException {
            if (colName != null) {
                exceptionMessage = "reading " + description + " from column " + LogUtil.quote(colName);
                String value = rs.getString(colName);
                setFunction.accept(value);
            }
        }

        private void readBoolean(String colName, ResultSet rs, boolean defaultValue, Consumer<Boolean> setFunction, String description)
                throws SQLException {
            if (colName != null) {
                exceptionMessage = "reading " + description + " from column " + LogUtil.quote(colName);
                boolean value = BooleanPersistencyHelper.getBoolean(rs, colName, defaultValue);
                setFunction.accept(value);
            }
        }

        /**
         * Unlike readString and readInt, a NULL date does not call the setter, so the bean keeps
         * whatever date it already had.
         */
        private void readDate(String colName, ResultSet rs, Consumer<Date> setFunction, String description)
                throws SQLException {
            if (colName != null) {
                exceptionMessage = "reading " + description + " from column " + LogUtil.quote(colName);
                Date value = getDatetime(rs, colName, null);
                if (value != null) {
                    setFunction.accept(value);
                }
            }
        }

        // runs the configured search condition query for the current row and throws if it does not confirm the user
        @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
        public void ensureAdditionalQueryConfirmsThisResult(ResultSet rs)
                throws SQLException, NotFoundException {

            // Without a configured search condition query the row is accepted as is, and the
            // method returns without a query.
            if (searchConditionPreparedQuery != null) {
                exceptionMessage = "executing search condition query with prepared statement \"" +
                                   searchConditionPreparedQuery.getQueryString() + "\"";
                // The query is prepared anew on each call from the configured text. Only its
                // parameters come from the user row.
                try (PreparedStatement ps = conn.prepareStatement(searchConditionPreparedQuery.getQueryString())) {
                    // Parameters are bound in the order of the variable names, 1-based for JDBC.
                    // Each name must be a column of the current user row, e.g. names {"id",
                    // "tenant"} bind rs's "id" to ?1 and "tenant" to ?2.
                    for (int i = 0; i < searchConditionPreparedQuery.getVariableNames().length; i++) {
                        ps.setObject(i + 1, rs.getObject(searchConditionPreparedQuery.getVariableNames()[i]));
                    }
                    try (ResultSet searchConditionRs = ps.executeQuery()) {
                        // An empty result counts as "user not found", even though the user row
                        // itself exists.
                        if (!searchConditionRs.next()) {
                            // The debug guard avoids building the message strings when debug
                            // logging is off.
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("DatabaseUserPersister considers user with name \"" + requestedUsername +
                                          "\" not found because: Search condition query (" +
                                          searchConditionPreparedQuery.getQueryString() +
                                          ") did not return a result");
                            }
                            throw new NotFoundException(
                                        "User \"" + requestedUsername +
                                        "\" exists in database but search condition query returns with no result " +
                                        "(see config property \"" + searchConditionQuery + "\")");
                        }

                        // only the first column (index 1) of this result is evaluated
                        if (!BooleanPersistencyHelper.getBoolean(searchConditionRs, 1, false)) {
                            // Only the first row's first column is read. Any further rows or
                            // columns are ignored.
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("DatabaseUserPersister considers user with name \"" + requestedUsername +
                                          "\" not found because: Search condition query (" +
                                          searchConditionPreparedQuery.getQueryString() + ") returns FALSE");
                            }
                            // Both rejections throw NotFoundException, so callers cannot tell a
                            // row excluded by the condition from a missing one.
                            throw new NotFoundException(
                                        "User \"" + requestedUsername +
                                        "\" exists in database but search condition query returns with FALSE " +
                                        "(see config property \"searchConditionQuery\")");
                        }
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("DatabaseUserPersister considers user with name \"" + requestedUsername +
                                      "\" found because: Search condition query (" +
                                      searchConditionPreparedQuery.getQueryString() + ") returns TRUE");
                        }
                    }
                }
            }
        }
    }


    // =================================================================================================================
    private static class UserWithInternalData {

        /**
         * Pairs a loaded user with persister-side state, its row version and whether the row is
         * marked deleted, that is not part of AuthUserBean.
         */
        private final AuthUserBean user;
        /**
         * Stays null unless a version is set, which makes getNextVersionId return null.
         */
        private Long versionId;
        private final boolean isMarkedDeleted;

        public UserWithInternalData(AuthUserBean u, boolean isMarkedDeleted) {
            this.user = u;
            this.isMarkedDeleted =  isMarkedDeleted;
        }

        public AuthUserBean getUser() {
            return user;
        }

        public boolean isMarkedDeleted() {
            return isMarkedDeleted;
        }


        /**
         * The value to write on the next update: 7 gives 8, and null stays null so no version is
         * written.
         */
        public Long getNextVersionId() {
            return versionId == null ? null : versionId + 1;
        }

        public void setVersionId(Long versionId) {
            this.versionId = versionId;
        }
    }


    // =================================================================================================================

    private static class SearchConditionQuery {
        private final String preparedQueryString;
        /**
         * Stays null until setVariableNames is called. The search condition check reads its
         * length, so it must be set before the query is used.
         */
        private String[] variableNames;

        public SearchConditionQuery(String queryString) {
            this.preparedQueryString = queryString;
        }

        public void setVariableNames(String[] varNames) {
            // Copied so that later changes to the caller's array cannot alter the bound
            // parameters. A null argument throws NullPointerException.
            variableNames = Arrays.copyOf(varNames, varNames.length);
        }

        public String getQueryString() {
            return preparedQueryString;
        }

        /**
         * Returns the internal array itself, not a copy, so callers must not modify it.
         */
        public String[] getVariableNames() {
            return variableNames;
        }
    }


    // builder class filled in by Lombok
    public static class DatabaseUserPersisterBuilder {
        /**
         * These fields mirror the persister's configuration properties of the same names and are
         * populated through the generated builder methods.
         */
        private SqlDataSource sqlDataSource;
        private String userTableName;
        private String colUserName;
        private String userNameResolveQuery;
        private String colPassword;
        private boolean isPwdHashStringType;
        private String colAuthMethod;
        private String defaultAuthMethod;
        private String colNextAuthMethod;
        private String defaultNextAuthMethod;
        private String colAuthMigrationDate;
        private String colUserLocked;
        private String colUserLockReason;
        private String colUserLockDate;
        private String colFailedLogins;
        private String colFailedTokenCounts;
        private String colFailedLoginsBeforeLatestLogin;
        private String colTotalLogins;
        private String colPasswordChangeForced;
        private String colPasswordDeliveryDate;
    }
}
