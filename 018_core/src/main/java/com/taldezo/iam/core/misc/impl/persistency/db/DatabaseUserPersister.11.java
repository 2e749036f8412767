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
import java.util.List;

@Plugin(description = "Highly configurable persister using a relational database as user-repository. "
                      + "The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. "
                      + "Making changes persistent is achieved by multiple update statement executions on the user record within a transaction."
                      + "<br/>This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where clauses "
                      + "and search filters to select the set of users. It also allows to fetch role information from separate tables."
                      + "<p><i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p> "
                      + "<h4>How this plug-in finds a user record</h4>"
                      + "There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. "
                      + "The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). "
                      + "The two variants differ in how the primary key is determined:<ol>"
                      + "<li>The primary key for selecting the user record is the username itself. "
                      + "This is by far the most common and most efficient method to obtain user data.</li>"
                      + "<li>The primary key is determined by a separate query including the username. "
                      + "The query can be configured. This way of selecting the user record is more flexible but results in an additional select statement.</li>"
                      + "</ol>")
@Groups(groupSequence = {"Basic Settings", "Data Selection and Defaults", "Query Optimization", "Table and Columns", "Context Data", "Event Listener Settings"},
        openGroups = "Basic Settings")
public class DatabaseUserPersister extends DatabasePersisterBase
        implements UserPersister, ExtendedUserPersister, SortableUserIterator,
                   LicenseUserCounter {

  // Mandatory. All database access of this persister goes through connections obtained from this
  // source.
  @PluginProperty(description = "Defines how connections to the database are obtained.",
                  optional = false,
                  displayName = "SQL Data Source")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private SqlDataSource sqlDataSource;

  // Mandatory. The suggested names are only proposals, and the configured table must exist in the
  // actual schema.
  @StringProperty(suggestedValues = {"medusa_user", "medusa_admin"},
                  optional = false,
                  description = "The name of the database table containing the user data.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String userTableName;

  // Mandatory. This column is the primary key for selecting the user record, unless a
  // username-resolve query is configured; in that case the query determines the key first and this
  // column is not used directly for the search.
  @StringProperty(suggestedValues = "username",
                  optional = false,
                  description = "The name of the database column with the username. This column is directly used to search the user unless a separate username-resolve-query (see separate configuration property) is specified.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String colUserName;

  // Optional. A NULL value in this column is legal, so code reading it must handle a user with no
  // migration deadline. The column type is DATETIME or TIMESTAMP.
  @StringProperty(optional = true,
                  suggestedValues = "auth_migration_date",
                  description = "The name of the database column that holds the date until which the migration of the authentication method must be performed. "
                                + "The column type is either <code>DATETIME</code> or <code>TIMESTAMP</code> and its value may be <code>NULL</code>.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String colAuthMigrationDate;

  // Optional. The stored value may be the full reason text or a key into the string resources, so
  // readers cannot assume it is ready to display. The column type is CHAR or VARCHAR.
  @StringProperty(optional = true,
                  suggestedValues = "lock_reason",
                  description = "The name of the database column contains the reason why the users is locked.<br/>"
                                + "This can be the hole description of the reason or a key to the string resource."
                                + "<br/>This column type is either <code>CHAR</code> or <code>VARCHAR</code>.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String colUserLockReason;

  // Optional. Holds when the user was locked, as DATETIME or TIMESTAMP.
  @StringProperty(optional = true,
                  suggestedValues = "lock_date",
                  description = "The name of the database column contains the timestamp of the user locking.<br/>"
                                + "The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String colUserLockDate;

  // Optional. Leaving this unset switches off counting of consecutive failed logins instead of
  // rejecting the configuration. The column type is NUMBER.
  @StringProperty(optional = true,
                  suggestedValues = "failed_logins",
                  description = "The name of the database column holding the number of consecutively failed logins. "
                                + "The type of this column is <code>NUMBER</code>.<br/>"
                                + "If this column is not specified, the failed logins are not counted.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String colFailedLogins;

  // Optional. Leaving this unset switches off counting of successful logins. The column type is
  // NUMBER.
  @StringProperty(optional = true,
                  suggestedValues = "total_logins",
                  description = "The name of the database column holding the total number of successful logins. "
                                + "The type of this column is <code>NUMBER</code>.<br/>"
                                + "If this column is not specified, the successful logins are not counted.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String colTotalLogins;

  // Optional. Each entry maps one column into the user's context data container and is both loaded
  // and stored. Typed item configurations are preferred over the legacy type that auto-detects the
  // column type.
  @PluginListProperty(optional = true,
                      description = "<p>A list of database columns that are loaded/stored in the user's context data container.</p>"
                                    + "<p>Use either an appropriately typed instance (preferred) or the legacy type using auto-detection (the default up to IAM 6.4).</p>")
  @GroupProperty(groupIdentifier = "Context Data")
  private List<ContextDataItemConfig> contextDataColumns;

  // Optional. These listeners receive events this persister posts and may act on them, for example
  // to keep other tables consistent with the user record.
  @PluginListProperty(optional = true,
                      description = "This property defines a list of User Change Event Listeners that listen to one or more events posted by a user persister and perform corresponding actions, e.g. to keep consistency with other tables.")
  @GroupProperty(groupIdentifier = "Event Listener Settings")
  private List<UserChangeEventListener> userChangeEventListeners;

  // Mutable holder that collects persister settings one at a time. Each setter overwrites a single
  // field and returns the same builder, so calls chain and the last call for a field wins. Nothing
  // here is synchronized, so keep one builder on one thread while it is being filled.
  @SuppressFBWarnings(justification = "generated code")
  public static class DatabaseUserPersisterBuilder {
    @SuppressFBWarnings(justification = "generated code")
    private SqlDataSource sqlDataSource;
    @SuppressFBWarnings(justification = "generated code")
    private String userTableName;
    @SuppressFBWarnings(justification = "generated code")
    private String colUserName;
    /**
     * Holds the resolve query for the second lookup variant in the class description. When set,
     * every user lookup pays an extra select to obtain the primary key.
     */
    @SuppressFBWarnings(justification = "generated code")
    private String userNameResolveQuery;
    @SuppressFBWarnings(justification = "generated code")
    private String colPassword;
    /**
     * Unlike the column names, this primitive has no unset state. If its setter is never called it
     * stays false.
     */
    @SuppressFBWarnings(justification = "generated code")
    private boolean isPwdHashStringType;
    @SuppressFBWarnings(justification = "generated code")
    private String colAuthMethod;
    @SuppressFBWarnings(justification = "generated code")
    private String defaultAuthMethod;
    @SuppressFBWarnings(justification = "generated code")
    private String colNextAuthMethod;
    @SuppressFBWarnings(justification = "generated code")
    private String defaultNextAuthMethod;
    @SuppressFBWarnings(justification = "generated code")
    private String colAuthMigrationDate;
    @SuppressFBWarnings(justification = "generated code")
    private String colUserLocked;
    @SuppressFBWarnings(justification = "generated code")
    private String colUserLockReason;
    @SuppressFBWarnings(justification = "generated code")
    private String colUserLockDate;
    @SuppressFBWarnings(justification = "generated code")
    private String colFailedLogins;
    @SuppressFBWarnings(justification = "generated code")
    private String colFailedTokenCounts;
    @SuppressFBWarnings(justification = "generated code")
    private String colFailedLoginsBeforeLatestLogin;
    @SuppressFBWarnings(justification = "generated code")
    private String colTotalLogins;
    @SuppressFBWarnings(justification = "generated code")
    private String colPasswordChangeForced;
    @SuppressFBWarnings(justification = "generated code")
    private String colPasswordDeliveryDate;
    @SuppressFBWarnings(justification = "generated code")
    private String colOtherCredentialsDeliveryTimestamps;
    @SuppressFBWarnings(justification = "generated code")
    private String colPasswordGenerationDate;
    @SuppressFBWarnings(justification = "generated code")
    private String colLatestPasswordChange;
    @SuppressFBWarnings(justification = "generated code")
    private String colNextEnforcedPasswordChange;
    @SuppressFBWarnings(justification = "generated code")
    private String colPasswordOrderedFlag;
    @SuppressFBWarnings(justification = "generated code")
    private String colPasswordOrderedUser;
    @SuppressFBWarnings(justification = "generated code")
    private String colPasswordOrderedDate;
    @SuppressFBWarnings(justification = "generated code")
    private String colFailedPasswordResets;
    @SuppressFBWarnings(justification = "generated code")
    private String colRoleString;
    @SuppressFBWarnings(justification = "generated code")
    private String rolesQuery;
    @SuppressFBWarnings(justification = "generated code")
    private String grantRoles;
    @SuppressFBWarnings(justification = "generated code")
    private String colUserValid;
    @SuppressFBWarnings(justification = "generated code")
    private String colUserNotValidAfter;
    @SuppressFBWarnings(justification = "generated code")
    private String colUserNotValidBefore;
    @SuppressFBWarnings(justification = "generated code")
    private String colLatestSuccessfulLogin;
    @SuppressFBWarnings(justification = "generated code")
    private String colSecondLatestSuccessfulLogin;
    @SuppressFBWarnings(justification = "generated code")
    private String colLatestLoginAttempt;
    @SuppressFBWarnings(justification = "generated code")
    private String colFirstLogin;
    @SuppressFBWarnings(justification = "generated code")
    private String colUnlockAttempts;
    @SuppressFBWarnings(justification = "generated code")
    private String colLatestUnlockAttempt;
    @SuppressFBWarnings(justification = "generated code")
    private String colSelfRegisteredFlag;
    @SuppressFBWarnings(justification = "generated code")
    private String colSelfRegistrationDate;
    @SuppressFBWarnings(justification = "generated code")
    private String colChannelVerificationResends;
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
    @SuppressFBWarnings(justification = "generated code")
    private ArrayList<ContextDataItemConfig> contextDataColumns;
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
    @SuppressFBWarnings(justification = "generated code")
    private List<DatabaseField> additionalInsertData;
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
     * Package-private, so code outside this package cannot create a builder through this
     * constructor. Fields start at Java defaults: null for every reference and false for the
     * boolean.
     */
    @SuppressFBWarnings(justification = "generated code")
    DatabaseUserPersisterBuilder() {
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder sqlDataSource(SqlDataSource sqlDataSource) {
      // Stores the argument exactly as given, null included. Settings that are mandatory on the
      // persister, like this data source, are not checked at this point.
      this.sqlDataSource = sqlDataSource;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder userTableName(String userTableName) {
      this.userTableName = userTableName;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colUserName(String colUserName) {
      this.colUserName = colUserName;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder userNameResolveQuery(String userNameResolveQuery) {
      this.userNameResolveQuery = userNameResolveQuery;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colPassword(String colPassword) {
      this.colPassword = colPassword;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder isPwdHashStringType(boolean isPwdHashStringType) {
      this.isPwdHashStringType = isPwdHashStringType;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colAuthMethod(String colAuthMethod) {
      this.colAuthMethod = colAuthMethod;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder defaultAuthMethod(String defaultAuthMethod) {
      this.defaultAuthMethod = defaultAuthMethod;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colNextAuthMethod(String colNextAuthMethod) {
      this.colNextAuthMethod = colNextAuthMethod;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder defaultNextAuthMethod(String defaultNextAuthMethod) {
      this.defaultNextAuthMethod = defaultNextAuthMethod;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colAuthMigrationDate(String colAuthMigrationDate) {
      this.colAuthMigrationDate = colAuthMigrationDate;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colUserLocked(String colUserLocked) {
      this.colUserLocked = colUserLocked;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colUserLockReason(String colUserLockReason) {
      this.colUserLockReason = colUserLockReason;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colUserLockDate(String colUserLockDate) {
      this.colUserLockDate = colUserLockDate;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colFailedLogins(String colFailedLogins) {
      this.colFailedLogins = colFailedLogins;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colFailedTokenCounts(String colFailedTokenCounts) {
      this.colFailedTokenCounts = colFailedTokenCounts;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colFailedLoginsBeforeLatestLogin(String colFailedLoginsBeforeLatestLogin) {
      this.colFailedLoginsBeforeLatestLogin = colFailedLoginsBeforeLatestLogin;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colTotalLogins(String colTotalLogins) {
      this.colTotalLogins = colTotalLogins;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colPasswordChangeForced(String colPasswordChangeForced) {
      this.colPasswordChangeForced = colPasswordChangeForced;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colPasswordDeliveryDate(String colPasswordDeliveryDate) {
      this.colPasswordDeliveryDate = colPasswordDeliveryDate;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colOtherCredentialsDeliveryTimestamps(String colOtherCredentialsDeliveryTimestamps) {
      this.colOtherCredentialsDeliveryTimestamps = colOtherCredentialsDeliveryTimestamps;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colPasswordGenerationDate(String colPasswordGenerationDate) {
      this.colPasswordGenerationDate = colPasswordGenerationDate;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colLatestPasswordChange(String colLatestPasswordChange) {
      this.colLatestPasswordChange = colLatestPasswordChange;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colNextEnforcedPasswordChange(String colNextEnforcedPasswordChange) {
      this.colNextEnforcedPasswordChange = colNextEnforcedPasswordChange;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colPasswordOrderedFlag(String colPasswordOrderedFlag) {
      this.colPasswordOrderedFlag = colPasswordOrderedFlag;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colPasswordOrderedUser(String colPasswordOrderedUser) {
      this.colPasswordOrderedUser = colPasswordOrderedUser;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colPasswordOrderedDate(String colPasswordOrderedDate) {
      this.colPasswordOrderedDate = colPasswordOrderedDate;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colFailedPasswordResets(String colFailedPasswordResets) {
      this.colFailedPasswordResets = colFailedPasswordResets;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colRoleString(String colRoleString) {
      this.colRoleString = colRoleString;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder rolesQuery(String rolesQuery) {
      this.rolesQuery = rolesQuery;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder grantRoles(String grantRoles) {
      this.grantRoles = grantRoles;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colUserValid(String colUserValid) {
      this.colUserValid = colUserValid;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colUserNotValidAfter(String colUserNotValidAfter) {
      this.colUserNotValidAfter = colUserNotValidAfter;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colUserNotValidBefore(String colUserNotValidBefore) {
      this.colUserNotValidBefore = colUserNotValidBefore;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colLatestSuccessfulLogin(String colLatestSuccessfulLogin) {
      this.colLatestSuccessfulLogin = colLatestSuccessfulLogin;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colSecondLatestSuccessfulLogin(String colSecondLatestSuccessfulLogin) {
      this.colSecondLatestSuccessfulLogin = colSecondLatestSuccessfulLogin;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colLatestLoginAttempt(String colLatestLoginAttempt) {
      this.colLatestLoginAttempt = colLatestLoginAttempt;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colFirstLogin(String colFirstLogin) {
      this.colFirstLogin = colFirstLogin;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colUnlockAttempts(String colUnlockAttempts) {
      this.colUnlockAttempts = colUnlockAttempts;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colLatestUnlockAttempt(String colLatestUnlockAttempt) {
      this.colLatestUnlockAttempt = colLatestUnlockAttempt;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colSelfRegisteredFlag(String colSelfRegisteredFlag) {
      this.colSelfRegisteredFlag = colSelfRegisteredFlag;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colSelfRegistrationDate(String colSelfRegistrationDate) {
      this.colSelfRegistrationDate = colSelfRegistrationDate;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder colChannelVerificationResends(String colChannelVerificationResends) {
      this.colChannelVerificationResends = colChannelVerificationResends;
      return this;
    }

  }
}
