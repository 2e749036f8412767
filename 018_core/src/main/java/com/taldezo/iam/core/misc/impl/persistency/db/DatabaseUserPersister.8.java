package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.application.configuration.contextdata.TypedContextDataItemConfig;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.HeuristicJavaTypes;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.LegacyContextDataItem;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeInsertUserEvent;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.eventbus.EventBus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Plugin(
        description = "Highly configurable persister using a relational database as user-repository." +
                " The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement." +
                " Making changes persistent is achieved by multiple update statement executions on the user record within a transaction." +
                "<br/>" +
                "This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where clauses and search filters to select the set of users." +
                " It also allows to fetch role information from separate tables." +
                "<p><i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p> " +
                "<h4>How this plug-in finds a user record</h4>" +
                "There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data." +
                " The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause)." +
                " The two variants differ in how the primary key is determined:" +
                "<ol>" +
                "<li>The primary key for selecting the user record is the username itself. This is by far the most common and most efficient method to obtain user data.</li>" +
                "<li>The primary key is determined by a separate query including the username. The query can be configured. This way of selecting the user record is more flexible but results in an additional select statement.</li>" +
                "</ol>")
@Groups(groupSequence = {"Basic Settings",
        "Data Selection and Defaults",
        "Query Optimization",
        "Table and Columns",
        "Context Data",
        "Event Listener Settings"}, openGroups = "Basic Settings")
public class DatabaseUserPersister extends DatabasePersisterBase implements UserPersister, ExtendedUserPersister, SortableUserIterator,
        LicenseUserCounter {

    private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserPersister.class);

    @PluginProperty(description = "Defines how connections to the database are obtained.", optional = false,
            displayName = "SQL Data Source")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // Table and Columns
    @StringProperty(suggestedValues = {"medusa_user", "medusa_admin"},
            optional = false,
            description = "The name of the database table containing the user data.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String userTableName;

    @StringProperty(suggestedValues = "username",
            optional = false,
            description = "The name of the database column with the username." +
                    " This column is directly used to search the user unless a separate username-resolve-query (see separate configuration property) is specified.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    @StringProperty(optional = true,
            suggestedValues = "auth_migration_date",
            description = "The name of the database column that holds the date until which the migration of the authentication method must be performed." +
                    " The column type is either <code>DATETIME</code> or <code>TIMESTAMP</code> and its value may be <code>NULL</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colAuthMigrationDate;

    @StringProperty(optional = true,
            suggestedValues = "lock_reason",
            description = "The name of the database column contains the reason why the users is locked.<br/>This can be the hole description of the reason or a key to the string resource.<br/>This column type is either <code>CHAR</code> or <code>VARCHAR</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockReason;

    @StringProperty(optional = true,
            suggestedValues = "lock_date",
            description = "The name of the database column contains the timestamp of the user locking.<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockDate;

    @StringProperty(optional = true,
            suggestedValues = "failed_logins",
            description = "The name of the database column holding the number of consecutively failed logins. The type of this column is <code>NUMBER</code>.<br/>If this column is not specified, the failed logins are not counted.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFailedLogins;

    @StringProperty(optional = true,
            suggestedValues = "total_logins",
            description = "The name of the database column holding the total number of successful logins. The type of this column is <code>NUMBER</code>.<br/>If this column is not specified, the successful logins are not counted.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colTotalLogins;

    @StringProperty(optional = true,
            suggestedValues = "pwd_lat_chg",
            description = "The name of the database column with the date and time of the latest password change.<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.<br/>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestPasswordChange;

    @StringProperty(optional = true,
            suggestedValues = "pwd_next_chg",
            description = "The name of the database column with the date and time of next enforced password change.<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.<br/>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextEnforcedPasswordChange;

    @StringProperty(optional = true,
            suggestedValues = "not_valid_after",
            description = "The name of the database column indicating the point in time after which a user record is considered not valid anymore. The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidAfter;

    @StringProperty(optional = true,
            suggestedValues = "not_valid_before",
            description = "The name of the database column indicating the point in time before which a user record is considered not valid yet. The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidBefore;

    @StringProperty(optional = true,
            suggestedValues = "lat_succ_login",
            description = "Name of the database column with the timestamp of the latest successful login. The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestSuccessfulLogin;

    @StringProperty(optional = true,
            suggestedValues = "lat_succ_login2",
            description = "Name of the database column with the timestamp of the second latest successful login. The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSecondLatestSuccessfulLogin;

    @StringProperty(optional = true,
            suggestedValues = "lat_login_attempt",
            description = "Name of the database column with the timestamp of the latest attempted login (regardless of success or failure). The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestLoginAttempt;

    // Receives an AfterInsertUserEvent only after the insert has been committed.
    private EventBus userChangeEventBus;


    // Inserts one user row in a single transaction after confirming the name is not taken. The
    // column set depends on which columns are configured and which optional user values are set.
    // User values are bound as parameters, while table and column names and additionalInsertData
    // values come from configuration as SQL text.
    @Override
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    public void insertUser(PersistentUser persistentUser)
            throws NotUniqueException, PersisterException {
        // Insertion requires the username to be the primary key. A configured resolve query means
        // the key is determined elsewhere, so insertion is refused before any other check, even
        // for a null user.
        if (StringUtils.isNotBlank(userNameResolveQuery)) {
            throw new PersisterException(
                    "Insertion of users is not possible because username is not the primary key. The plugin knows this because the configuration property \"User Name Resolve Query\" has a non-empty value: \""
                            + userNameResolveQuery + "\"");
        }

        if (persistentUser == null) {
            throw new IllegalArgumentException("persistent user null");
        }

        // AuthUserBeanImpl.convert below is only reached for this type. Other implementations are
        // rejected as a persister error.
        if (!(persistentUser instanceof PersistentUserWithPassword)) {
            throw new PersisterException("This persister expects persistent users to be of type (or a subtype) "
                    + PersistentUserWithPassword.class.getName());
        }

        AuthUserBean user = AuthUserBeanImpl.convert(persistentUser);
        // Posted before a connection is obtained, so an exception from a listener leaves the
        // database untouched.
        postVetoableEvent(new BeforeInsertUserEvent(user));

        long startTime = System.currentTimeMillis();

        // Stays empty until the statement is built, so errors during the existence check report no
        // SQL text.
        String sqlStatement = "";
        String name = user.getName();

        Connection conn = null;
        try {
            conn = sqlDataSource.getConnection();
            // The insert runs as one explicit transaction, so a failure after the statement is
            // prepared can still be rolled back. Read-only is switched off because a pooled
            // connection may arrive read-only.
            conn.setReadOnly(false);
            conn.setAutoCommit(false);

            try { //check, if a user with this name already exists
                getPersistentUserByNameInternal(conn, name, false);
                // Reaching this line means the lookup found the user. The inner catch only handles
                // NotFoundException, so this exception goes to the outer NotUniqueException
                // handler, which rolls back.
                throw new NotUniqueException("User \"" + name + "\" already exists.");
            } catch (NotFoundException nfe) {
                // Only a NotFoundException from the lookup leads to the insert.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("inserting user into db: " + user);
                }

                StringBuilder sqlString = new StringBuilder(50);
                sqlString.append("INSERT INTO ").append(userTableName).append(" (");

                int numberOfParameters = 0;

                sqlString.append(colUserName);
                numberOfParameters++;

                // The roles column is written only when the user has at least one role. The
                // binding below joins the formatRole texts with commas, so two roles give "a,b".
                if (colRoleString != null && user.getRoles() != null && !user.getRoles().isEmpty()) {
                    sqlString.append(',').append(colRoleString);
                    numberOfParameters++;
                }
                if (colAuthMethod != null) {
                    sqlString.append(',').append(colAuthMethod);
                    numberOfParameters++;
                }
                if (colNextAuthMethod != null) {
                    sqlString.append(',').append(colNextAuthMethod);
                    numberOfParameters++;
                }
                if (colAuthMigrationDate != null) {
                    sqlString.append(',').append(colAuthMigrationDate);
                    numberOfParameters++;
                }
                if (colUserLocked != null) {
                    sqlString.append(',').append(colUserLocked);
                    numberOfParameters++;
                }
                if (colUserLockReason != null) {
                    sqlString.append(',').append(colUserLockReason);
                    numberOfParameters++;
                }
                if (colUserLockDate != null) {
                    sqlString.append(',').append(colUserLockDate);
                    numberOfParameters++;
                }
                if (colUserValid != null) {
                    sqlString.append(',').append(colUserValid);
                    numberOfParameters++;
                }
                // Blank names count as unset for the validity-period columns. The column is also
                // skipped when the user has no date.
                if (StringUtils.isNotBlank(colUserNotValidBefore) && user.getValidFrom() != null) {
                    sqlString.append(',').append(colUserNotValidBefore);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colUserNotValidAfter) && user.getValidTo() != null) {
                    sqlString.append(',').append(colUserNotValidAfter);
                    numberOfParameters++;
                }
                if (colDeleted != null) {
                    sqlString.append(',').append(colDeleted);
                    numberOfParameters++;
                }
                if (colFailedLogins != null) {
                    sqlString.append(',').append(colFailedLogins);
                    numberOfParameters++;
                }
                if (colFailedLoginsBeforeLatestLogin != null) {
                    sqlString.append(',').append(colFailedLoginsBeforeLatestLogin);
                    numberOfParameters++;
                }
                if (colFailedTokenCounts != null) {
                    sqlString.append(',').append(colFailedTokenCounts);
                    numberOfParameters++;
                }

                if (colTotalLogins != null) {
                    sqlString.append(',').append(colTotalLogins);
                    numberOfParameters++;
                }
                // Columns guarded by a value check are left out entirely when the value is null,
                // so the database default applies. Columns without such a check, such as counters
                // and flags, are always written.
                if (colLatestSuccessfulLogin != null && user.getLatestSuccessfulLogin() != null) {
                    sqlString.append(',').append(colLatestSuccessfulLogin);
                    numberOfParameters++;
                }
                if (colSecondLatestSuccessfulLogin != null && user.getSecondLatestSuccessfulLogin() != null) {
                    sqlString.append(',').append(colSecondLatestSuccessfulLogin);
                    numberOfParameters++;
                }
                if (colLatestLoginAttempt != null && user.getLatestLoginAttempt() != null) {
                    sqlString.append(',').append(colLatestLoginAttempt);
                    numberOfParameters++;
                }
                if (colFirstLogin != null && user.getFirstLogin() != null) {
                    sqlString.append(',').append(colFirstLogin);
                    numberOfParameters++;
                }
                if (colUnlockAttempts != null) {
                    sqlString.append(',').append(colUnlockAttempts);
                    numberOfParameters++;
                }
                if (colLatestUnlockAttempt != null && user.getLatestUnlockAttempt() != null) {
                    sqlString.append(',').append(colLatestUnlockAttempt);
                    numberOfParameters++;
                }

                if (getColSelfRegisteredFlag() != null) {
                    sqlString.append(',').append(getColSelfRegisteredFlag());
                    numberOfParameters++;
                }

                if (getColSelfRegistrationDate() != null && user.getSelfRegistrationDate() != null) {
                    sqlString.append(',');
                    sqlString.append(getColSelfRegistrationDate());
                    numberOfParameters++;
                }

                if (colChannelVerificationResends != null) {
                    sqlString.append(',').append(colChannelVerificationResends);
                    numberOfParameters++;
                }
                if (colPasswordDeliveryDate != null && user.getPasswordDeliveryDate() != null) {
                    sqlString.append(',').append(colPasswordDeliveryDate);
                    numberOfParameters++;
                }
                // Either all configured delivery-timestamp columns are written or none. They are
                // written only when the user has at least one delivery date.
                if (!colOtherCredentialsDeliveryTimestampList.isEmpty()
                        && ArrayUtils.isNotEmpty(user.getOtherCredentialsDeliveryDates())) {
                    for (String element : colOtherCredentialsDeliveryTimestampList) {
                        sqlString.append(',').append(element);
                        numberOfParameters++;
                    }
                }
                if (colPasswordGenerationDate != null && user.getPasswordGenerationDate() != null) {
                    sqlString.append(',').append(colPasswordGenerationDate);
                    numberOfParameters++;
                }
                if (colLatestPasswordChange != null && user.getLatestPasswordChangeTimestamp() != null) {
                    sqlString.append(',').append(colLatestPasswordChange);
                    numberOfParameters++;
                }
                if (colNextEnforcedPasswordChange != null && user.getNextEnforcedChangeTimestamp() != null) {
                    sqlString.append(',').append(colNextEnforcedPasswordChange);
                    numberOfParameters++;
                }
                if (colPasswordOrderedFlag != null) {
                    sqlString.append(',').append(colPasswordOrderedFlag);
                    numberOfParameters++;
                }
                if (colPasswordOrderedUser != null) {
                    sqlString.append(',').append(colPasswordOrderedUser);
                    numberOfParameters++;
                }
                if (colPasswordOrderedDate != null) {
                    sqlString.append(',').append(colPasswordOrderedDate);
                    numberOfParameters++;
                }
                if (colPasswordChangeForced != null) {
                    sqlString.append(',').append(colPasswordChangeForced);
                    numberOfParameters++;
                }
                if (colFailedPasswordResets != null) {
                    sqlString.append(',').append(colFailedPasswordResets);
                    numberOfParameters++;
                }
                if (colPassword != null) {
                    sqlString.append(',').append(colPassword);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colVersionId)) {
                    sqlString.append(',').append(colVersionId);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colRecordInsertionUser)) {
                    sqlString.append(',').append(colRecordInsertionUser);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colRecordInsertionDate)) {
                    sqlString.append(',').append(colRecordInsertionDate);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colRecordModificationUser)) {
                    sqlString.append(',').append(colRecordModificationUser);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colRecordModificationDate)) {
                    sqlString.append(',').append(colRecordModificationDate);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colLastGSID)) {
                    sqlString.append(',').append(colLastGSID);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colLastGSIDDate)) {
                    sqlString.append(',').append(colLastGSIDDate);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colSecretQuestionsEnabled)) {
                    sqlString.append(',').append(colSecretQuestionsEnabled);
                    numberOfParameters++;
                }

                // Records exactly which mappings received a column, so the binding loop at the end
                // visits the same items in the same order.
                List<ContextDataItemConfig> contextDataWithValues = new ArrayList<>(contextDataColumns.size());
                for (ContextDataItemConfig contextDataMapping : contextDataColumns) {
                    if (user.getContextData().get(contextDataMapping.getContextDataName()) != null) {
                        contextDataWithValues.add(contextDataMapping);
                        sqlString.append(',').append(contextDataMapping.getDatabaseColumnName());
                        numberOfParameters++;
                    }
                }

                for (DatabaseField additional : additionalInsertData) {
                    sqlString.append(',').append(additional.getColumn());
                }
                sqlString.append(") VALUES (");
                // One placeholder per counted column, so three counted columns give "?,?,?". The
                // count is never below one because the username column is always present.
                sqlString.append(StringUtils.repeat("?", ",", numberOfParameters));
                // Columns from additionalInsertData were appended above without raising
                // numberOfParameters, because their values go in here as literal SQL text after
                // the placeholders, not as bound parameters. With the username column, an auth
                // method column and one extra field, the statement reads "INSERT INTO t
                // (username,auth_method,extra) VALUES (?,?,<value text>)".
                for (DatabaseField additional : additionalInsertData) {
                    sqlString.append(',').append(additional.getValue());
                }
                sqlString.append(')');

                sqlStatement = "Insert SQL statement was \"" + sqlString + "\"";

                // Binding must follow exactly the order and the conditions used for the column
                // list above, with each parameter set under the same test as its column. Changing
                // a test on only one side shifts every later position, so values land in the wrong
                // columns or a placeholder stays unbound.
                try (PreparedStatement st = conn.prepareStatement(sqlString.toString())) {
                    int pos = 1;
                    st.setString(pos++, user.getName());
                    if (colRoleString != null && user.getRoles() != null && !user.getRoles().isEmpty()) {
                        st.setString(pos++, String.join(",",
                                user.getRoles().stream().map(Role::formatRole).toList()));
                    }
                    if (colAuthMethod != null) {
                        if (user.getAuthMethod() == null) {
                            // A missing auth method is replaced by the configured default and
                            // written back onto the bean, so the AfterInsertUserEvent carries the
                            // value that was stored.
                            user.setAuthMethod(defaultAuthMethod);
                        }
                        st.setString(pos++, user.getAuthMethod());
                    }
                    if (colNextAuthMethod != null) {
                        if (user.getNextAuthMethod() == null) {
                            // Defaulted and written back onto the bean, the same as the auth
                            // method above.
                            user.setNextAuthMethod(defaultNextAuthMethod);
                        }
                        st.setString(pos++, user.getNextAuthMethod());
                    }
                    if (colAuthMigrationDate != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getAuthMigrationDate()));
                    }
                    if (colUserLocked != null) {
                        BooleanPersistencyHelper.setBoolean(st, pos++, user.isLocked());
                    }
                    if (colUserLockReason != null) {
                        st.setString(pos++, trimLockReasonTo50Chars(user));
                    }
                    if (colUserLockDate != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getLockDate()));
                    }
                    if (colUserValid != null) {
                        // The column stores validity, which is the inverse of the invalid flag.
                        BooleanPersistencyHelper.setBoolean(st, pos++, !user.getInvalidFlag());
                    }
                    if (StringUtils.isNotBlank(colUserNotValidBefore) && user.getValidFrom() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getValidFrom()));
                    }
                    if (StringUtils.isNotBlank(colUserNotValidAfter) && user.getValidTo() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getValidTo()));
                    }
                    if (colDeleted != null) {
                        // A new record is always stored as not deleted.
                        BooleanPersistencyHelper.setBoolean(st, pos++, false);
                    }
                    if (colFailedLogins != null) {
                        st.setInt(pos++, user.getFailedLogins());
                    }
                    if (colFailedLoginsBeforeLatestLogin != null) {
                        st.setInt(pos++, user.getFailedLoginsBeforeLatestSuccessfulLogin());
                    }
                    if (colFailedTokenCounts != null) {
                        st.setString(pos++, user.getFailedTokenCounts());
                    }
                    if (colTotalLogins != null) {
                        st.setInt(pos++, user.getTotalLogins());
                    }
                    if (colLatestSuccessfulLogin != null && user.getLatestSuccessfulLogin() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getLatestSuccessfulLogin()));
                    }
                    if (colSecondLatestSuccessfulLogin != null && user.getSecondLatestSuccessfulLogin() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getSecondLatestSuccessfulLogin()));
                    }
                    if (colLatestLoginAttempt != null && user.getLatestLoginAttempt() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getLatestLoginAttempt()));
                    }
                    if (colFirstLogin != null && user.getFirstLogin() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getFirstLogin()));
                    }
                    if (colUnlockAttempts != null) {
                        st.setInt(pos++, user.getUnlockAttempts());
                    }
                    if (colLatestUnlockAttempt != null && user.getLatestUnlockAttempt() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getLatestUnlockAttempt()));
                    }
                    if (getColSelfRegisteredFlag() != null) {
                        BooleanPersistencyHelper.setBoolean(st, pos++, user.isSelfRegistered());
                    }
                    if (getColSelfRegistrationDate() != null && user.getSelfRegistrationDate() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getSelfRegistrationDate()));
                    }
                    if (colChannelVerificationResends != null) {
                        st.setInt(pos++, user.getChannelVerificationResends());
                    }
                    if (colPasswordDeliveryDate != null && user.getPasswordDeliveryDate() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getPasswordDeliveryDate()));
                    }
                    if (!colOtherCredentialsDeliveryTimestampList.isEmpty()
                            && ArrayUtils.isNotEmpty(user.getOtherCredentialsDeliveryDates())) {
                        // One column per configured name, filled by index from the user's delivery
                        // dates. The array must hold at least as many entries as there are
                        // configured columns or the indexing fails; extra entries are ignored.
                        for (int i = 0; i < colOtherCredentialsDeliveryTimestampList.size(); i++) {
                            st.setTimestamp(pos++,
                                    dateToSqlTimestamp(
                                            Objects.requireNonNull(user.getOtherCredentialsDeliveryDates())[i]));
                        }
                    }
                    if (colPasswordGenerationDate != null && user.getPasswordGenerationDate() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getPasswordGenerationDate()));
                    }
                    if (colLatestPasswordChange != null && user.getLatestPasswordChangeTimestamp() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getLatestPasswordChangeTimestamp()));
                    }
                    if (colNextEnforcedPasswordChange != null && user.getNextEnforcedChangeTimestamp() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getNextEnforcedChangeTimestamp()));
                    }
                    if (colPasswordOrderedFlag != null) {
                        BooleanPersistencyHelper.setBoolean(st, pos++, user.getOrderPasswordFlag());
                    }
                    if (colPasswordOrderedUser != null) {
                        st.setString(pos++, user.getPasswordOrderUser());
                    }
                    if (colPasswordOrderedDate != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getPasswordOrderDate()));
                    }
                    if (colPasswordChangeForced != null) {
                        BooleanPersistencyHelper.setBoolean(st, pos++, user.isPasswordChangeForced());
                    }
                    if (colFailedPasswordResets != null) {
                        st.setInt(pos++, user.getFailedPasswordResets());
                    }
                    if (colPassword != null) {
                        // insert as string or binary depending on configuration
                        if (isPwdHashStringType) {
                            // The hash bytes are decoded with the JVM default charset, so reading
                            // them back must use the same charset to recover the original bytes. A
                            // null hash stays SQL NULL.
                            st.setString(pos++, user.getPasswordHash() == null ? null :
                                    new String(user.getPasswordHash(), Charset.defaultCharset()));
                        } else {
                            st.setBytes(pos++, user.getPasswordHash());
                        }
                    }
                    if (StringUtils.isNotBlank(colVersionId)) {
                        // The version counter of a new record starts at 0.
                        st.setLong(pos++, 0L);
                    }
                    if (StringUtils.isNotBlank(colRecordInsertionUser)) {
                        // Insertion and modification user both come from recordModificationUser,
                        // so on a new record both audit pairs describe the insertion itself.
                        st.setString(pos++, recordModificationUser);
                    }
                    if (StringUtils.isNotBlank(colRecordInsertionDate)) {
                        // Each timestamp is taken separately, so the insertion and modification
                        // dates can differ by a few milliseconds.
                        st.setTimestamp(pos++, new Timestamp(System.currentTimeMillis()));
                    }
                    if (StringUtils.isNotBlank(colRecordModificationUser)) {
                        st.setString(pos++, recordModificationUser);
                    }
                    if (StringUtils.isNotBlank(colRecordModificationDate)) {
                        st.setTimestamp(pos++, new Timestamp(System.currentTimeMillis()));
                    }
                    if (StringUtils.isNotBlank(colLastGSID)) {
                        st.setString(pos++, user.getLastKnownGlobalSessionID());
                    }
                    if (StringUtils.isNotBlank(colLastGSIDDate)) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getLastGlobalSessionIDUpdate()));
                    }
                    if (StringUtils.isNotBlank(colSecretQuestionsEnabled)) {
                        BooleanPersistencyHelper.setBoolean(st, pos++, user.isSecretQuestionsEnabled());
                    }
                    for (ContextDataItemConfig mapping : contextDataWithValues) {
                        Object contextDataValue = user.getContextData().get(mapping.getContextDataName());
                        if (mapping instanceof LegacyContextDataItem) {
                            // Legacy items carry no configured type, so the JDBC type is chosen
                            // from the runtime value on each insert.
                            HeuristicJavaTypes heuristicType = HeuristicJavaTypes.determineType(null, contextDataValue, false);
                            heuristicType.setValueToStatement(st, pos++, contextDataValue);
                        } else if (mapping instanceof TypedContextDataItemConfig typedMapping) {
                            try {
                                typedMapping.getDatabaseAccessor()
                                        .setValueToStatement(st, pos++, contextDataValue);
                            } catch (ClassCastException e) {
                                // contextDataValue is non-null here because only items with a
                                // value were collected.
                                String message = "Context data type mismatch: Type in the context data is of type "
                                        + contextDataValue.getClass().getSimpleName() + " but the configured context data item requires type "
                                        + typedMapping.getContextDataClass().getName();
                                LOG.warn(LogTypes.DATABASE_ACCESS, message);
                                throw new PersisterException(message);
                            }
                        } else {
                            throw new IllegalStateException("Unknown mapping type: " + mapping.getClass().getName());
                        }
                    }
                    st.executeUpdate();
                } // end try open PreparedStatement insert

                // The only commit in this method, reached only after the single insert succeeded.
                conn.commit();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("insertUser() - committed user: " + user);
                    LOG.debug(
                            "Committing user " + persistentUser.getName() + " to DB took " + elapsedTimeInMsSince(startTime)
                                    + " ms");
                }

            } // else -> no user found -> insert user
        } catch (NotFoundException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception inserting user " + LogUtil.logSafeQuote(persistentUser.getName())
                        + " to DB after " + elapsedTimeInMsSince(startTime) + " ms.");
            }

            // Rollback:
            try {
                // Rolls back only while the connection is still open.
                if (!conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                throw new PersisterException(
                        "Error while rolling back transaction because handling another exception (The original exception I tried to handle was: "
                                + e + ")", se);
            }
            throw e;
        } catch (NotUniqueException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception inserting user " + LogUtil.logSafeQuote(persistentUser.getName())
                        + " to DB after " + elapsedTimeInMsSince(startTime) + " ms.");
            }

            rollbackAfterException(conn, e);
            throw e;
        } catch (SQLException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception inserting user " + LogUtil.logSafeQuote(persistentUser.getName())
                        + " to DB after " + elapsedTimeInMsSince(startTime) + " ms: " + e.getMessage());
            }
            // Rollback:
            try {
                // conn is still null when obtaining the connection itself failed.
                if (conn != null && !conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                // When the rollback fails, the original exception survives only as text in the
                // message, and the rollback failure becomes the cause.
                throw new PersisterException(
                        "Error while rolling back transaction because handling another exception (The original exception I tried to handle was: "
                                + e + ")", se);
            }
            // The existence check and the insert are separate statements, so a concurrent insert
            // of the same name can pass the check and then fail on a unique index or constraint.
            // That case is reported as NotUniqueException, the same as a failed check.
            if (isUniqueIndexViolation(e)) {
                // The SQLException is not attached here. Only the username and the index-conflict
                // reason reach the caller.
                throw new NotUniqueException(
                        "User " + LogUtil.logSafeQuote(name) + " already exists (conflict on database index or constraint).");
            }
            throw new PersisterException(
                    "Error while searching or inserting user with name " + LogUtil.logSafeQuote(name) + " (" + sqlStatement
                            + "): " + e.getMessage(), e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                // Close failures are only logged, so they neither replace an exception already
                // propagating nor stop the after-insert event.
                LOG.debug("Error closing connection " + conn + ": " + e.getMessage() + " - ignoring.");
            }
        }

        // Reached only after commit and close. Every failure above throws first, so listeners
        // never see a user that was not committed.
        userChangeEventBus.post(new AfterInsertUserEvent(user));
    }

}
