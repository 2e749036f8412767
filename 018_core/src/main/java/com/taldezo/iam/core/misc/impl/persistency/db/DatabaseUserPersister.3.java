package com.taldezo.iam.core.misc.impl.persistency.db;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanWithOriginalUserImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import jakarta.annotation.Nullable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Persister that keeps users in one relational table reached through JDBC. One instance serves
 * single-user lookups, iteration, sorting and license counting. Most column names are optional, so
 * each feature works only when its column or query is configured.
 */
@Plugin(description = "Highly configurable persister using a relational database as user-repository. The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. Making changes persistent is achieved by multiple update statement executions on the user record within a transaction.<br/>This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where clauses and search filters to select the set of users. It also allows to fetch role information from separate tables.<p><i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p> <h4>How this plug-in finds a user record</h4>There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). The two variants differ in how the primary key is determined:<ol><li>The primary key for selecting the user record is the username itself. This is by far the most common and most efficient method to obtain user data.</li><li>The primary key is determined by a separate query including the username. The query can be configured. This way of selecting the user record is more flexible but results in an additional select statement.</li></ol>")
@Groups(groupSequence = {"Basic Settings", "Data Selection and Defaults",
        "Query Optimization", "Table and Columns",
        "Context Data", "Event Listener Settings"},
        openGroups = "Basic Settings")

public class DatabaseUserPersister extends DatabasePersisterBase implements UserPersister, ExtendedUserPersister, SortableUserIterator,
        LicenseUserCounter {
    @PluginProperty(description = "Defines how connections to the database are obtained.",
            optional = false,
            displayName = "SQL Data Source")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    @StringProperty(
            suggestedValues = {"medusa_user", "medusa_admin"},
            optional = false,
            description = "The name of the database table containing the user data.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String userTableName;

    // Used as the lookup key only while no separate username-resolve query is set. Otherwise that
    // query determines the primary key.
    @StringProperty(
            suggestedValues = {"username"},
            optional = false,
            description = "The name of the database column with the username. " +
                    "This column is directly used to search the user unless a separate username-resolve-query (see separate configuration property) is specified.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    @StringProperty(
            optional = true,
            suggestedValues = {"auth_migration_date"},
            description = "The name of the database column that holds the date until which the migration of the authentication method must be performed." +
                    " The column type is either <code>DATETIME</code> or <code>TIMESTAMP</code> and its value may be <code>NULL</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colAuthMigrationDate;

    @StringProperty(
            optional = true,
            suggestedValues = {"lock_reason"},
            description = "The name of the database column contains the reason why the users is locked.<br/>" +
                    "This can be the hole description of the reason or a key to the string resource.<br/>" +
                    "This column type is either <code>CHAR</code> or <code>VARCHAR</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockReason;

    @StringProperty(
            optional = true,
            suggestedValues = {"lock_date"},
            description = "The name of the database column contains the timestamp of the user locking.<br/>" +
                    "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockDate;

    @StringProperty(
            optional = true,
            suggestedValues = {"failed_logins"},
            description = "The name of the database column holding the number of consecutively failed logins. The type of this column is <code>NUMBER</code>." +
                    "<br/>If this column is not specified, the failed logins are not counted.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFailedLogins;

    @StringProperty(
            optional = true,
            suggestedValues = {"total_logins"},
            description = "The name of the database column holding the total number of successful logins. The type of this column is <code>NUMBER</code>." +
                    "<br/>If this column is not specified, the successful logins are not counted.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colTotalLogins;

    @StringProperty(
            optional = true,
            suggestedValues = {"pwd_lat_chg"},
            description = "The name of the database column with the date and time of the latest password change.<br/>" +
                    "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.<br/>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestPasswordChange;

    @StringProperty(
            optional = true,
            suggestedValues = {"pwd_next_chg"},
            description = "The name of the database column with the date and time of next enforced password change.<br/>" +
                    "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.<br/>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextEnforcedPasswordChange;

    @StringProperty(
            optional = true,
            suggestedValues = {"not_valid_after"},
            description = "The name of the database column indicating the point in time after which a user record is considered not valid anymore. " +
                    "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidAfter;

    @StringProperty(
            optional = true,
            suggestedValues = {"not_valid_before"},
            description = "The name of the database column indicating the point in time before which a user record is considered not valid yet. " +
                    "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidBefore;

    @StringProperty(
            optional = true,
            suggestedValues = {"lat_succ_login"},
            description = "Name of the database column with the timestamp of the latest successful login. The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestSuccessfulLogin;

    @StringProperty(
            optional = true,
            suggestedValues = {"lat_succ_login2"},
            description = "Name of the database column with the timestamp of the second latest successful login. The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSecondLatestSuccessfulLogin;

    @StringProperty(
            optional = true,
            suggestedValues = {"lat_login_attempt"},
            description = "Name of the database column with the timestamp of the latest attempted login (regardless of success or failure). The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestLoginAttempt;

    // Stores every setting exactly as given, with no validation, trimming or defaulting. Optional
    // columns and queries may be null. Many adjacent parameters are plain Strings, so swapping two
    // at a call site still compiles but maps data to the wrong column.
    public DatabaseUserPersister(SqlDataSource sqlDataSource,
                                 String userTableName,
                                 String colUserName,
                                 String userNameResolveQuery,
                                 String colPassword,
                                 boolean isPwdHashStringType,
                                 String colAuthMethod,
                                 String defaultAuthMethod,
                                 String colNextAuthMethod,
                                 String defaultNextAuthMethod,
                                 String colAuthMigrationDate,
                                 String colUserLocked,
                                 String colUserLockReason,
                                 String colUserLockDate,
                                 String colFailedLogins,
                                 String colFailedTokenCounts,
                                 String colFailedLoginsBeforeLatestLogin,
                                 String colTotalLogins,
                                 String colPasswordChangeForced,
                                 String colPasswordDeliveryDate,
                                 String colOtherCredentialsDeliveryTimestamps,
                                 String colPasswordGenerationDate,
                                 String colLatestPasswordChange,
                                 String colNextEnforcedPasswordChange,
                                 String colPasswordOrderedFlag,
                                 String colPasswordOrderedUser,
                                 String colPasswordOrderedDate,
                                 String colFailedPasswordResets,
                                 String colRoleString,
                                 String rolesQuery,
                                 String grantRoles,
                                 String colUserValid,
                                 String colUserNotValidAfter,
                                 String colUserNotValidBefore,
                                 String colLatestSuccessfulLogin,
                                 String colSecondLatestSuccessfulLogin,
                                 String colLatestLoginAttempt,
                                 String colFirstLogin,
                                 String colUnlockAttempts,
                                 String colLatestUnlockAttempt,
                                 String colSelfRegisteredFlag,
                                 String colSelfRegistrationDate,
                                 String colChannelVerificationResends,
                                 String colLastGSID,
                                 String colLastGSIDDate,
                                 String colSecretQuestionsEnabled,
                                 String additionalWhereClause,
                                 String additionalIteratorWhereClause,
                                 String iteratorQuery,
                                 String searchConditionQuery,
                                 List<ContextDataItemConfig> contextDataColumns,
                                 List<AdditionalContextData> additionalContextData,
                                 String colDeleted,
                                 String colVersionId,
                                 String colRecordInsertionDate,
                                 String colRecordInsertionUser,
                                 String colRecordModificationDate,
                                 String colRecordModificationUser,
                                 String recordModificationUser,
                                 List<DatabaseField> additionalInsertData,
                                 List<UserChangeEventListener> userChangeEventListeners,
                                 String rowsetRangePattern,
                                 String caseSensitiveExactMatching,
                                 String caseSensitiveMatching,
                                 String caseInsensitiveExactMatching,
                                 String caseInsensitiveMatching) {

        // Each parameter goes to the field of the same name, and the order of these assignments
        // carries no meaning.
        this.sqlDataSource = sqlDataSource;
        this.userTableName = userTableName;
        this.colUserName = colUserName;
        this.userNameResolveQuery = userNameResolveQuery;
        this.colPassword = colPassword;
        this.isPwdHashStringType = isPwdHashStringType;
        this.colAuthMethod = colAuthMethod;
        this.defaultAuthMethod = defaultAuthMethod;
        this.colNextAuthMethod = colNextAuthMethod;
        this.defaultNextAuthMethod = defaultNextAuthMethod;
        this.colAuthMigrationDate = colAuthMigrationDate;
        this.colUserLocked = colUserLocked;
        this.colUserLockReason = colUserLockReason;
        this.colUserLockDate = colUserLockDate;
        this.colFailedLogins = colFailedLogins;
        this.colFailedTokenCounts = colFailedTokenCounts;
        this.colFailedLoginsBeforeLatestLogin = colFailedLoginsBeforeLatestLogin;
        this.colTotalLogins = colTotalLogins;
        this.colPasswordChangeForced = colPasswordChangeForced;
        this.colPasswordDeliveryDate = colPasswordDeliveryDate;
        this.colOtherCredentialsDeliveryTimestamps = colOtherCredentialsDeliveryTimestamps;
        this.colPasswordGenerationDate = colPasswordGenerationDate;
        this.colLatestPasswordChange = colLatestPasswordChange;
        this.colNextEnforcedPasswordChange = colNextEnforcedPasswordChange;
        this.colPasswordOrderedFlag = colPasswordOrderedFlag;
        this.colPasswordOrderedUser = colPasswordOrderedUser;
        this.colPasswordOrderedDate = colPasswordOrderedDate;
        this.colFailedPasswordResets = colFailedPasswordResets;
        this.colRoleString = colRoleString;
        this.rolesQuery = rolesQuery;
        this.grantRoles = grantRoles;
        this.colUserValid = colUserValid;
        this.colUserNotValidAfter = colUserNotValidAfter;
        this.colUserNotValidBefore = colUserNotValidBefore;
        this.colLatestSuccessfulLogin = colLatestSuccessfulLogin;
        this.colSecondLatestSuccessfulLogin = colSecondLatestSuccessfulLogin;
        this.colLatestLoginAttempt = colLatestLoginAttempt;
        this.colFirstLogin = colFirstLogin;
        this.colUnlockAttempts = colUnlockAttempts;
        this.colLatestUnlockAttempt = colLatestUnlockAttempt;
        this.colSelfRegisteredFlag = colSelfRegisteredFlag;
        this.colSelfRegistrationDate = colSelfRegistrationDate;
        this.colChannelVerificationResends = colChannelVerificationResends;
        this.colLastGSID = colLastGSID;
        this.colLastGSIDDate = colLastGSIDDate;
        this.colSecretQuestionsEnabled = colSecretQuestionsEnabled;
        this.additionalWhereClause = additionalWhereClause;
        this.additionalIteratorWhereClause = additionalIteratorWhereClause;
        this.iteratorQuery = iteratorQuery;
        this.searchConditionQuery = searchConditionQuery;
        // The lists are stored as the references passed in, not copied. Later changes the caller
        // makes to them are therefore seen by this persister.
        this.contextDataColumns = contextDataColumns;
        this.additionalContextData = additionalContextData;
        this.colDeleted = colDeleted;
        this.colVersionId = colVersionId;
        this.colRecordInsertionDate = colRecordInsertionDate;
        this.colRecordInsertionUser = colRecordInsertionUser;
        this.colRecordModificationDate = colRecordModificationDate;
        this.colRecordModificationUser = colRecordModificationUser;
        this.recordModificationUser = recordModificationUser;
        this.additionalInsertData = additionalInsertData;
        this.userChangeEventListeners = userChangeEventListeners;
        this.rowsetRangePattern = rowsetRangePattern;
        this.caseSensitiveExactMatching = caseSensitiveExactMatching;
        this.caseSensitiveMatching = caseSensitiveMatching;
        this.caseInsensitiveExactMatching = caseInsensitiveExactMatching;
        this.caseInsensitiveMatching = caseInsensitiveMatching;
    }


    // Returns the data source as passed to the constructor. It may be null, which only getDbType
    // handles.
    public SqlDataSource getSqlDataSource() {
        return sqlDataSource;
    }

    public String getUserTableName() {
        return userTableName;
    }

    public String getColUserName() {
        return colUserName;
    }

    // Null when no lock column is configured. Callers must handle that case before using the
    // column name.
    @Nullable
    public String getColUserLocked() {
        return colUserLocked;
    }

    // Null when no next-enforced-password-change column is configured.
    @Nullable
    public String getColNextEnforcedPasswordChange() {
        return colNextEnforcedPasswordChange;
    }

    @Nullable
    public String getColLatestSuccessfulLogin() {
        return colLatestSuccessfulLogin;
    }

    @Nullable
    public String getColLatestLoginAttempt() {
        return colLatestLoginAttempt;
    }

    // Private, so these two values are read only inside this class.
    @Nullable
    private String getColSelfRegisteredFlag() {
        return colSelfRegisteredFlag;
    }

    @Nullable
    private String getColSelfRegistrationDate() {
        return colSelfRegistrationDate;
    }

    // Null when no extra iterator condition is configured. The getters below marked @Nullable
    // follow the same rule: null means not configured.
    @Nullable
    public String getAdditionalIteratorWhereClause() {
        return additionalIteratorWhereClause;
    }

    @Nullable
    public String getIteratorQuery() {
        return iteratorQuery;
    }

    // Returns the stored list itself, not a copy. Changes made through it affect this persister.
    public List<ContextDataItemConfig> getContextDataColumns() {
        return contextDataColumns;
    }

    public List<AdditionalContextData> getAdditionalContextData() {
        return additionalContextData;
    }

    @Nullable
    public String getColDeleted() {
        return colDeleted;
    }

    @Nullable
    public String getRowsetRangePattern() {
        return rowsetRangePattern;
    }

    public String getCaseSensitiveExactMatching() {
        return caseSensitiveExactMatching;
    }

    public String getCaseSensitiveMatching() {
        return caseSensitiveMatching;
    }

    public String getCaseInsensitiveExactMatching() {
        return caseInsensitiveExactMatching;
    }

    public String getCaseInsensitiveMatching() {
        return caseInsensitiveMatching;
    }

    // With no data source the type is reported as UNKNOWN instead of throwing. This lets the type
    // be queried on an instance whose data source is null.
    @Override
    public DatabaseType getDbType() {
        return sqlDataSource == null ? DatabaseType.UNKNOWN : sqlDataSource.getDbType();
    }

    // Requires a non-null data source; unlike getDbType, this method does not check for one. Each
    // call opens and closes its own connection, so no state is shared between lookups.
    @Override
    public PersistentUser getPersistentUserByName(String name) throws NotUniqueException, NotFoundException, PersisterException {
        // A null name fails fast with IllegalArgumentException, before any connection is taken.
        // Callers therefore get a programming error, not NotFoundException or PersisterException.
        if (name == null) {
            throw new IllegalArgumentException("Name parameter must not be null.");
        } else {

            // The connection is closed by try-with-resources on every path, including when the
            // lookup throws. The catch handles SQLException from getting, configuring or closing
            // the connection. The lookup declares only persister exceptions, so NotFoundException,
            // NotUniqueException and PersisterException from it reach the caller unchanged.
            try (Connection conn = sqlDataSource.getConnection()) {
                // The lookup only reads, so the connection is marked read-only before it is used.
                // The driver may use this as a hint.
                conn.setReadOnly(true);
                // Passes false for findDeleted, so this public lookup never asks for records
                // marked as deleted.
                AuthUserBean user =
                        getPersistentUserByNameInternal(conn, name, false).getUser();
                // Statically granted roles are added to the bean before the conversion below. The
                // returned user is then built from a bean that already carries them, and
                // reordering these two steps would drop the roles.
                addStaticallyGrantedRoles(user);
                return AuthUserBeanWithOriginalUserImpl.fromAuthUserBean(user);
            } catch (SQLException e) {
                // The name is caller input and this message may be logged, so it goes through
                // LogUtil.logSafeQuote instead of being concatenated raw. The original
                // SQLException is kept as the cause.
                throw new PersisterException("Error while searching user with name " + LogUtil.logSafeQuote(
                        name) + " (getting connection from data source): " + e.getMessage(), e);
            }
        }
    }

    // Builds a new query object for each call on the connection it is given. The caller owns that
    // connection and is responsible for closing it. The findDeleted flag is passed through
    // unchanged, which lets internal callers also reach deleted records.
    private UserWithInternalData getPersistentUserByNameInternal(Connection conn, String username,
                                                                 boolean findDeleted) throws NotUniqueException, NotFoundException, PersisterException {
        return new PersistentUserByNameQuery(conn, username, findDeleted).lookup();
    }
}
