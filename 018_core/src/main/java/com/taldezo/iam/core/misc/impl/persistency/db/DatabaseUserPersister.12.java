package com.taldezo.iam.core.misc.impl.persistency.db;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * User persister to read users from a relational database using configurable
 * SQL queries.
 * <p> It also supports insertion and deletion of users and supports user iteration. </p>
 */
@Plugin(description =
        "Highly configurable persister using a relational database as user-repository. The database is accessed via JDBC. It fetches the data " +
        "of a user by directly executing a prepared statement. Making changes persistent is achieved by multiple update statement executions on the user " +
        "record within a transaction.<br/>" +
        "This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where clauses and search " +
        "filters to select the set of users. It also allows to fetch role information from separate tables.<p>" +
        "<i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p>" +
        " <h4>How this plug-in finds a user record</h4>" +
        "There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. " +
        "The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). " +
        "The two variants differ in how the primary key is determined:" +
        "<ol>" +
        "<li>" +
        "The primary key for selecting the user record is the username itself. " +
        "This is by far the most common and most efficient method to obtain user data." +
        "</li><li>" +
        "The primary key is determined by a separate query including the username. The query can be configured. " +
        "This way of selecting the user record is more flexible but results in an additional select statement." +
        "</li>" +
        "</ol>")
@Groups(groupSequence = {
        "Basic Settings",
        "Data Selection and Defaults",
        "Query Optimization",
        "Table and Columns",
        "Context Data",
        "Event Listener Settings"},
        openGroups = "Basic Settings")
public class DatabaseUserPersister extends DatabasePersisterBase
        implements UserPersister, ExtendedUserPersister, SortableUserIterator, LicenseUserCounter {

    @PluginProperty(optional = false, description = "Defines how connections to the database are obtained.", displayName = "SQL Data Source")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    @StringProperty(optional = false, description = "The name of the database table containing the user data.",
            suggestedValues = {"medusa_user", "medusa_admin"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String userTableName;

    @StringProperty(optional = false, suggestedValues = "username",
            description = "The name of the database column with the username. " +
                          "This column is directly used to search the user unless a separate username-resolve-query (see separate configuration property) is specified.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    @StringProperty(optional = true, description =
            "The name of the database column that holds the date until which the migration of the authentication method must be performed. " +
            "The column type is either <code>DATETIME</code> or <code>TIMESTAMP</code> and its value may be <code>NULL</code>.",
            suggestedValues = "auth_migration_date")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colAuthMigrationDate;

    @StringProperty(optional = true, description = "Name of the database column with the timestamp of very first login of this user. " +
            "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>." , suggestedValues = "first_login")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFirstLogin;

    @StringProperty(optional = true, description = "Name of the database column with the last global session id.", suggestedValues = "last_gsid_value")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLastGSID;

    @StringProperty(optional = true, description = "Name of the database column with the last update timestamp for the global session id.", suggestedValues = "last_gsid_date")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLastGSIDDate;

    @StringProperty(suggestedValues = "secret_questions_enabled", description =
            "The name of the database column with the flag indicating whether secret question features are enabled for the user or not.",
            optional = true)
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSecretQuestionsEnabled;

    // Order is kept as configured. When the persister comes from the builder this is never null
    // and cannot be modified, and it is empty if no column was added.
    @PluginListProperty(optional = true, description = "<p>A list of database columns that are loaded/stored in the user's context data container.</p>" +
            "<p>Use either an appropriately typed instance (preferred) or the legacy type using auto-detection (the default up to IAM 6.4).</p>")
    @GroupProperty(groupIdentifier = "Context Data")
    private List<ContextDataItemConfig> contextDataColumns;

    // Listeners keep the order in which they were configured or added. Through the builder this
    // list is never null and is read-only.
    @PluginListProperty(optional = true, description = "This property defines a list of User Change Event Listeners that listen to one or more events posted " +
            "by a user persister and perform corresponding actions, e.g. to keep consistency with other tables.")
    @GroupProperty(groupIdentifier = "Event Listener Settings")
    private List<UserChangeEventListener> userChangeEventListeners;

    /**
     * Builder for {@link DatabaseUserPersister}.
     */
    @SuppressFBWarnings(justification = "generated code")
    public static class DatabaseUserPersisterBuilder {
        /**
         * Every string field stays null unless its setter is called, and null is what build passes
         * on for an unconfigured column or query.
         */
        @SuppressFBWarnings(justification = "generated code")
        private String colLastGSID;
        @SuppressFBWarnings(justification = "generated code")
        private String colLastGSIDDate;
        @SuppressFBWarnings(justification = "generated code")
        private String colSecretQuestionsEnabled;
        @SuppressFBWarnings(justification = "generated code")
        private String additionalWhereClause;
        @SuppressFBWarnings(justification = "generated code")
        private String additionalIteratorWhereClause;
        @SuppressFBWarnings(justification = "generated code")
        private String iteratorQuery;
        @SuppressFBWarnings(justification = "generated code")
        private String searchConditionQuery;
        /**
         * Stays null until the first contextDataColumn or contextDataColumns call. build treats
         * null as an empty list, so callers never have to initialise it.
         */
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<ContextDataItemConfig> contextDataColumns;
        /**
         * Holds whatever list the caller passed, null included. A second call replaces the first
         * rather than adding to it.
         */
        @SuppressFBWarnings(justification = "generated code")
        private List<AdditionalContextData> additionalContextData;
        @SuppressFBWarnings(justification = "generated code")
        private String colDeleted;
        @SuppressFBWarnings(justification = "generated code")
        private String colVersionId;
        @SuppressFBWarnings(justification = "generated code")
        private String colRecordInsertionDate;
        @SuppressFBWarnings(justification = "generated code")
        private String colRecordInsertionUser;
        @SuppressFBWarnings(justification = "generated code")
        private String colRecordModificationDate;
        @SuppressFBWarnings(justification = "generated code")
        private String colRecordModificationUser;
        @SuppressFBWarnings(justification = "generated code")
        private String recordModificationUser;
        /**
         * Kept as the caller's list reference, null included. Later calls replace it rather than
         * extend it.
         */
        @SuppressFBWarnings(justification = "generated code")
        private List<DatabaseField> additionalInsertData;
        /**
         * Stays null until the first listener is added. build maps null to an empty list.
         */
        @SuppressFBWarnings(justification = "generated code")
        private ArrayList<UserChangeEventListener> userChangeEventListeners;
        @SuppressFBWarnings(justification = "generated code")
        private String rowsetRangePattern;
        @SuppressFBWarnings(justification = "generated code")
        private String caseSensitiveExactMatching;
        @SuppressFBWarnings(justification = "generated code")
        private String caseSensitiveMatching;
        @SuppressFBWarnings(justification = "generated code")
        private String caseInsensitiveExactMatching;
        @SuppressFBWarnings(justification = "generated code")
        private String caseInsensitiveMatching;

        /**
         * Each string setter simply overwrites the field: the last call wins, and null is accepted
         * and erases an earlier value.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colLastGSID(String colLastGSID) {
            this.colLastGSID = colLastGSID;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colLastGSIDDate(String colLastGSIDDate) {
            this.colLastGSIDDate = colLastGSIDDate;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colSecretQuestionsEnabled(String colSecretQuestionsEnabled) {
            this.colSecretQuestionsEnabled = colSecretQuestionsEnabled;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder additionalWhereClause(String additionalWhereClause) {
            this.additionalWhereClause = additionalWhereClause;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder additionalIteratorWhereClause(String additionalIteratorWhereClause) {
            this.additionalIteratorWhereClause = additionalIteratorWhereClause;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder iteratorQuery(String iteratorQuery) {
            this.iteratorQuery = iteratorQuery;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder searchConditionQuery(String searchConditionQuery) {
            this.searchConditionQuery = searchConditionQuery;
            return this;
        }

        /**
         * Appends and never replaces. The list is created lazily on the first call. A null element
         * is accepted and will appear in the built list.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder contextDataColumn(ContextDataItemConfig contextDataColumn) {
            if (contextDataColumns == null) {
                contextDataColumns = new ArrayList<>();
            }
            contextDataColumns.add(contextDataColumn);
            return this;
        }

        /**
         * Appends all elements after those added earlier rather than replacing them, so to replace
         * the set, call clearContextDataColumns first. A null collection is rejected before the
         * list is created or changed, but null elements inside it are appended as they are.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder contextDataColumns(Collection<? extends ContextDataItemConfig> contextDataColumns) {
            if (contextDataColumns == null) {
                throw new NullPointerException("contextDataColumns cannot be null");
            }
            if (this.contextDataColumns == null) {
                this.contextDataColumns = new ArrayList<>();
            }
            this.contextDataColumns.addAll(contextDataColumns);
            return this;
        }

        /**
         * Empties the list but keeps it allocated. This is a no-op when nothing was ever added,
         * and either way build then yields an empty list.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder clearContextDataColumns() {
            if (contextDataColumns != null) {
                contextDataColumns.clear();
            }
            return this;
        }

        /**
         * The reference is stored as given, with no copy or null check.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder additionalContextData(List<AdditionalContextData> additionalContextData) {
            this.additionalContextData = additionalContextData;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colDeleted(String colDeleted) {
            this.colDeleted = colDeleted;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colVersionId(String colVersionId) {
            this.colVersionId = colVersionId;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colRecordInsertionDate(String colRecordInsertionDate) {
            this.colRecordInsertionDate = colRecordInsertionDate;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colRecordInsertionUser(String colRecordInsertionUser) {
            this.colRecordInsertionUser = colRecordInsertionUser;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colRecordModificationDate(String colRecordModificationDate) {
            this.colRecordModificationDate = colRecordModificationDate;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder colRecordModificationUser(String colRecordModificationUser) {
            this.colRecordModificationUser = colRecordModificationUser;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder recordModificationUser(String recordModificationUser) {
            this.recordModificationUser = recordModificationUser;
            return this;
        }

        /**
         * The reference is stored as given, with no copy or null check. A second call replaces the
         * earlier list.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder additionalInsertData(List<DatabaseField> additionalInsertData) {
            this.additionalInsertData = additionalInsertData;
            return this;
        }

        /**
         * Appends one listener, creating the list on first use. A null listener is not rejected
         * here and ends up in the built list.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder userChangeEventListener(UserChangeEventListener userChangeEventListener) {
            if (userChangeEventListeners == null) {
                userChangeEventListeners = new ArrayList<>();
            }
            userChangeEventListeners.add(userChangeEventListener);
            return this;
        }

        /**
         * Appends rather than replaces, preserving the order of the given collection after earlier
         * additions. A null collection fails fast, while null elements inside it are kept.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder userChangeEventListeners(Collection<? extends UserChangeEventListener> userChangeEventListeners) {
            if (userChangeEventListeners == null) {
                throw new NullPointerException("userChangeEventListeners cannot be null");
            }
            if (this.userChangeEventListeners == null) {
                this.userChangeEventListeners = new ArrayList<>();
            }
            this.userChangeEventListeners.addAll(userChangeEventListeners);
            return this;
        }

        /**
         * Only empties the list. Listeners passed to an earlier build stay in that persister,
         * because build copied them.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder clearUserChangeEventListeners() {
            if (userChangeEventListeners != null) {
                userChangeEventListeners.clear();
            }
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder rowsetRangePattern(String rowsetRangePattern) {
            this.rowsetRangePattern = rowsetRangePattern;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder caseSensitiveExactMatching(String caseSensitiveExactMatching) {
            this.caseSensitiveExactMatching = caseSensitiveExactMatching;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder caseSensitiveMatching(String caseSensitiveMatching) {
            this.caseSensitiveMatching = caseSensitiveMatching;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder caseInsensitiveExactMatching(String caseInsensitiveExactMatching) {
            this.caseInsensitiveExactMatching = caseInsensitiveExactMatching;
            return this;
        }

        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder caseInsensitiveMatching(String caseInsensitiveMatching) {
            this.caseInsensitiveMatching = caseInsensitiveMatching;
            return this;
        }

        /**
         * build leaves the builder's state unchanged, so the same builder can be adjusted and
         * built again.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersister build() {
            // Lists handed to the persister are immutable snapshots of the builder's lists
            List<ContextDataItemConfig> contextDataColumns;
            // A list that was never created and a list emptied by clearContextDataColumns both
            // count as zero here and map to the shared empty list. One element is wrapped without
            // copying. For two or more, the builder's list is copied before wrapping, so later add
            // or clear calls on this builder do not show through the persister already built.
            switch (this.contextDataColumns == null ? 0 : this.contextDataColumns.size()) {
                case 0:
                    contextDataColumns = Collections.emptyList();
                    break;
                case 1:
                    contextDataColumns = Collections.singletonList(this.contextDataColumns.get(0));
                    break;
                default:
                    contextDataColumns = Collections.unmodifiableList(new ArrayList<>(this.contextDataColumns));
                    break;
            }
            List<UserChangeEventListener> userChangeEventListeners;
            // The listeners get the same three-way mapping. Building twice from one builder gives
            // two independent lists, each fixed at the moment of its own build call.
            switch (this.userChangeEventListeners == null ? 0 : this.userChangeEventListeners.size()) {
                case 0:
                    userChangeEventListeners = Collections.emptyList();
                    break;
                case 1:
                    userChangeEventListeners = Collections.singletonList(this.userChangeEventListeners.get(0));
                    break;
                default:
                    userChangeEventListeners = Collections.unmodifiableList(new ArrayList<>(this.userChangeEventListeners));
                    break;
            }
            // additionalContextData and additionalInsertData go on as the very references given to
            // their setters, unlike the two lists above, so this builder does not isolate later
            // changes to those lists. Every builder field in this class that was never set is
            // passed on as null.
            return new DatabaseUserPersister(sqlDataSource, userTableName, colUserName, userNameResolveQuery,
                    colPassword, isPwdHashStringType, colAuthMethod, defaultAuthMethod, colNextAuthMethod,
                    defaultNextAuthMethod, colAuthMigrationDate, colUserLocked, colUserLockReason, colUserLockDate,
                    colFailedLogins, colFailedTokenCounts, colFailedLoginsBeforeLatestLogin, colTotalLogins,
                    colPasswordChangeForced, colPasswordDeliveryDate, colOtherCredentialsDeliveryTimestamps,
                    colPasswordGenerationDate, colLatestPasswordChange, colNextEnforcedPasswordChange,
                    colPasswordOrderedFlag, colPasswordOrderedUser, colPasswordOrderedDate, colFailedPasswordResets,
                    colRoleString, rolesQuery, grantRoles, colUserValid, colUserNotValidAfter, colUserNotValidBefore,
                    colLatestSuccessfulLogin, colSecondLatestSuccessfulLogin, colLatestLoginAttempt, colFirstLogin,
                    colUnlockAttempts, colLatestUnlockAttempt, colSelfRegisteredFlag, colSelfRegistrationDate,
                    colChannelVerificationResends, colLastGSID, colLastGSIDDate, colSecretQuestionsEnabled,
                    additionalWhereClause, additionalIteratorWhereClause, iteratorQuery, searchConditionQuery,
                    contextDataColumns, additionalContextData, colDeleted, colVersionId, colRecordInsertionDate,
                    colRecordInsertionUser, colRecordModificationDate, colRecordModificationUser,
                    recordModificationUser, additionalInsertData, userChangeEventListeners, rowsetRangePattern,
                    caseSensitiveExactMatching, caseSensitiveMatching, caseInsensitiveExactMatching,
                    caseInsensitiveMatching);
        }

        /**
         * Prints the builder's working lists, not what build would produce: a list never touched
         * prints as null where build would supply an empty list. Query and clause strings are
         * printed verbatim.
         */
        @Override
        @SuppressFBWarnings(justification = "generated code")
        public String toString() {
            return "DatabaseUserPersister.DatabaseUserPersisterBuilder(sqlDataSource=" + sqlDataSource
                    + ", userTableName=" + userTableName + ", colUserName=" + colUserName + ", userNameResolveQuery="
                    + userNameResolveQuery + ", colPassword=" + colPassword + ", isPwdHashStringType="
                    + isPwdHashStringType + ", colAuthMethod=" + colAuthMethod + ", defaultAuthMethod="
                    + defaultAuthMethod + ", colNextAuthMethod=" + colNextAuthMethod + ", defaultNextAuthMethod="
                    + defaultNextAuthMethod + ", colAuthMigrationDate=" + colAuthMigrationDate + ", colUserLocked="
                    + colUserLocked + ", colUserLockReason=" + colUserLockReason + ", colUserLockDate="
                    + colUserLockDate + ", colFailedLogins=" + colFailedLogins + ", colFailedTokenCounts="
                    + colFailedTokenCounts + ", colFailedLoginsBeforeLatestLogin=" + colFailedLoginsBeforeLatestLogin
                    + ", colTotalLogins=" + colTotalLogins + ", colPasswordChangeForced=" + colPasswordChangeForced
                    + ", colPasswordDeliveryDate=" + colPasswordDeliveryDate
                    + ", colOtherCredentialsDeliveryTimestamps=" + colOtherCredentialsDeliveryTimestamps
                    + ", colPasswordGenerationDate=" + colPasswordGenerationDate + ", colLatestPasswordChange="
                    + colLatestPasswordChange + ", colNextEnforcedPasswordChange=" + colNextEnforcedPasswordChange
                    + ", colPasswordOrderedFlag=" + colPasswordOrderedFlag + ", colPasswordOrderedUser="
                    + colPasswordOrderedUser + ", colPasswordOrderedDate=" + colPasswordOrderedDate
                    + ", colFailedPasswordResets=" + colFailedPasswordResets + ", colRoleString=" + colRoleString
                    + ", rolesQuery=" + rolesQuery + ", grantRoles=" + grantRoles + ", colUserValid=" + colUserValid
                    + ", colUserNotValidAfter=" + colUserNotValidAfter + ", colUserNotValidBefore="
                    + colUserNotValidBefore + ", colLatestSuccessfulLogin=" + colLatestSuccessfulLogin
                    + ", colSecondLatestSuccessfulLogin=" + colSecondLatestSuccessfulLogin + ", colLatestLoginAttempt="
                    + colLatestLoginAttempt + ", colFirstLogin=" + colFirstLogin + ", colUnlockAttempts="
                    + colUnlockAttempts + ", colLatestUnlockAttempt=" + colLatestUnlockAttempt
                    + ", colSelfRegisteredFlag=" + colSelfRegisteredFlag + ", colSelfRegistrationDate="
                    + colSelfRegistrationDate + ", colChannelVerificationResends=" + colChannelVerificationResends
                    + ", colLastGSID=" + colLastGSID + ", colLastGSIDDate=" + colLastGSIDDate
                    + ", colSecretQuestionsEnabled=" + colSecretQuestionsEnabled + ", additionalWhereClause="
                    + additionalWhereClause + ", additionalIteratorWhereClause=" + additionalIteratorWhereClause
                    + ", iteratorQuery=" + iteratorQuery + ", searchConditionQuery=" + searchConditionQuery
                    + ", contextDataColumns=" + contextDataColumns + ", additionalContextData=" + additionalContextData
                    + ", colDeleted=" + colDeleted + ", colVersionId=" + colVersionId + ", colRecordInsertionDate="
                    + colRecordInsertionDate + ", colRecordInsertionUser=" + colRecordInsertionUser
                    + ", colRecordModificationDate=" + colRecordModificationDate + ", colRecordModificationUser="
                    + colRecordModificationUser + ", recordModificationUser=" + recordModificationUser
                    + ", additionalInsertData=" + additionalInsertData + ", userChangeEventListeners="
                    + userChangeEventListeners + ", rowsetRangePattern=" + rowsetRangePattern
                    + ", caseSensitiveExactMatching=" + caseSensitiveExactMatching + ", caseSensitiveMatching="
                    + caseSensitiveMatching + ", caseInsensitiveExactMatching=" + caseInsensitiveExactMatching
                    + ", caseInsensitiveMatching=" + caseInsensitiveMatching + ")";
        }
    }

}
