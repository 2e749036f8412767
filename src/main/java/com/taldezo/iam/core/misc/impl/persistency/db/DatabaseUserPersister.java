/*
 * Loads and stores user records in one relational table over JDBC, mapping each configured column
 * onto a field of the user bean. It also lists, counts, inserts, renames, deletes (soft or hard)
 * and undeletes users in that table. Each database operation opens its own connection from
 * sqlDataSource. Writes switch auto-commit off, look the user up through PersistentUserByNameQuery
 * on that same connection, run their statements and then commit or roll back; update, insert,
 * rename and delete then post an after-event. preprocessConfiguration must run before use, because
 * it builds the event bus those writes post their before-events to, the parsed search-condition
 * and additional-context-data queries, and the split list of other-credential delivery columns.
 * Roles from grantRoles are added on read and kept out of later writes unless the stored row
 * already held them.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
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
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanWithOriginalUserImpl;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.DatabaseUserPersisterContextUniqueness;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.HeuristicJavaTypes;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.LegacyContextDataItem;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.AuthUserBeanWithOriginalUser;
import com.taldezo.iam.core.misc.persistency.ContextDataSortOrderCriterion;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.PersistentUserWithPassword;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.SortOrder;
import com.taldezo.iam.core.misc.persistency.SortOrderCriterion;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUpdateUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeInsertUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeUpdateUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.core.misc.persistency.usereventbus.VetoableEvent;
import com.taldezo.iam.database.infrastructure.DatabaseEscaping;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Calls inherited helpers without qualifier: updateIntValue, updateStringValue,
 * updateDatetimeValue, updateBooleanValue, updateBinaryValue, updateTypedValue, updateLongValue,
 * getDatetime, getByteArray, getValueFromResultSet, lookupUsernameByCustomQuery,
 * appendWhereClause, appendAndOrWhere, escaping, dateToSqlTimestamp, parseSqlQueryWithReferences
 * and elapsedTimeInMsSince. This class decides which configured columns take part, in what order,
 * and with which WHERE part and bind key each helper is called. A column property left null drops
 * that column from reads and inserts, because every read and insert step tests the column name
 * before touching it.
 */
@Plugin(
        description = "Highly configurable persister using a relational database as user-repository. The "
                + "database is accessed via JDBC. "
                + "It fetches the data of a user by directly executing a prepared statement. "
                + "Making changes persistent is achieved by multiple update statement executions on the user record "
                + "within a transaction."
                + "<br/>"
                + "This plug-in is very flexible in that most database columns are optional and it allows you to "
                + "specify extra where clauses and search filters to select the set of users. It also allows to fetch "
                + "role information from separate tables."
                + "<p>"
                + "<i>Note:</i> This persister also supports insertion and deletion of users and can be used to "
                + "iterate over users."
                + "</p>"
                + " <h4>How this plug-in finds a user record</h4>"
                + "There are two ways how this plugin finds a user record for getting user data, updating user data "
                + "and deleting user data. "
                + "The user record is always fetched using a select statement given a primary key and applying the "
                + "configured filters (additional where clause). The two variants differ in how the primary key is "
                + "determined:"
                + "<ol>"
                + "<li>The primary key for selecting the user record is the username itself. This is by far the most "
                + "common and most efficient method to obtain user data.</li>"
                + "<li>The primary key is determined by a separate query including the username. The query can be "
                + "configured. This way of selecting the user record is more flexible but results in an "
                + "additional select statement.</li>"
                + "</ol>"
)
@Groups(
        groupSequence = {
                "Basic Settings",
                "Data Selection and Defaults",
                "Query Optimization",
                "Table and Columns",
                "Context Data",
                "Event Listener Settings"
        },
        openGroups = {"Basic Settings"}
)
public class DatabaseUserPersister
        extends DatabasePersisterBase
        implements UserPersister, ExtendedUserPersister, SortableUserIterator, LicenseUserCounter {

  // Static, so the static configuration validators and the inner lookup class log through the same
  // logger.
  @SuppressWarnings( "hiding" )
  private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserPersister.class);

    /**
     * The maximum length of a stored lock reason.
     */
    private static final int MAX_LOCK_REASON_LENGTH = 50;

    /**
     * The placeholder for the current user id value used by different filter and query configuration attributes.
     */
    private static final String USER_ID_PLACEHOLDER = "${userId}";

    // Source of every connection this class opens. getDbType reports UNKNOWN while it is null, and
    // isUniqueIndexViolation picks its vendor-specific checks from that type.
    @PluginProperty(
            description = "Defines how connections to the database are obtained.",
            optional = false,
            displayName = "SQL Data Source"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // Concatenated verbatim into every SELECT, INSERT, UPDATE, DELETE and COUNT statement built
    // here and never bound as a parameter, so it must be a valid table reference exactly as
    // written.
    @StringProperty(
            suggestedValues = {"medusa_user", "medusa_admin"},
            optional = false,
            description = "The name of the database table containing the user data."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String userTableName;

    // Left side of the 'column = ?' condition in every single-user statement, and the only column
    // selected when listing or counting, so listings return this column's values. changeUsername
    // is the only operation that writes it.
    @StringProperty(
            suggestedValues = "username",
            optional = false,
            description = "The name of the database column with the username. This column is directly "
                    + "used to search the user unless a separate username-resolve-query (see separate "
                    + "configuration property) is specified."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    // When this is not blank, PersistentUserByNameQuery.lookup first resolves the requested name
    // to a key and binds that key against colUserName, while the returned bean keeps the requested
    // name. insertUser throws at once, and checkUsernameResolveQuery requires exactly one '?'.
    // Write operations pass the result of lookupUsernameByCustomQuery as the bind key whether or
    // not this is set.
    @StringProperty(
            exampleValues =
                    "SELECT u.id FROM user u, person p WHERE p.id = u.person_id and p.contractId = ?",
            optional = true,
            description = "An SQL query that returns a primary key for the user table given the user name."
                    + "<br/>Such a query is useful if the username (used on the login page) is not part of the "
                    + "user table."
                    + "<br/>The query must be such that - given the username - it returns one value that can be "
                    + "used as primary key in the user table. The query must contain one question mark (?) which "
                    + "will be substituted by the username (a string)."
                    + "<br/>"
                    + "<p>If the query returns no records, it results in the user not being found."
                    + "<br/>"
                    + "If the query returns more than one record, it results in the username being ambiguous.</p>"
                    + "<p>If this property is not defined, the username itself is used as primary key in the user "
                    + "table (the usual and efficient way).</p>"
                    + "<p><b>Note:</b> If this property is defined user insertion by this plugin is no more "
                    + "possible.</p>"
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String userNameResolveQuery;

    // Null leaves the hash out of reads and inserts. On read and insert, isPwdHashStringType
    // chooses between string access and raw bytes; makeUserPersistent passes the same flag to
    // updateBinaryValue.
    @StringProperty(
            suggestedValues = "pwd_hash",
            optional = true,
            description = "The name of the database column with the password hash value (or the password itself)."
                    + "<br/> In general the type of this database column is expected to be BYTE or VARBYTE "
                    + "because password hashes are byte sequences. However, if a password hash function is "
                    + "used that returns a character sequence "
                    + "(for example the password itself) this also works with column type "
                    + "CHAR or VARCHAR."
                    + "<br/>"
                    + "The plug-in tries to find out automatically whether the password hash "
                    + "is binary or string type by reading a value from the database and "
                    + "looking at the type of the returned object. "
                    + "This may lead to problems with NULL values or \"too intelligent\" JDBC drivers "
                    + "that implicitly convert HEX- or base64-strings to binary data. "
                    + "The optional property \"Is Pwd Hash String Type\" can be used to tell the plug-in "
                    + "explicitly what data type this column is."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPassword;
    // True makes createUserFromResultSet read the column with getString and encode it as
    // ISO-8859-1 bytes, and makes insertUser decode the bytes back into a string with the same
    // charset. False reads through getByteArray and inserts with setBytes. The builder leaves this
    // false unless it is set.
    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            description = "Flag telling this persister whether the password hash column is a string type column "
                    + "(CHAR, VARCHAR) or whether it is binary (VARBYTE, RAW, BLOB)."
                    + "<br/>The value <code>TRUE</code> indicates that the password hash column is a string type "
                    + "column. The value <code>FALSE</code> indicates that the password hash column is a binary "
                    + "type column."
                    + "<br/>If this optional property is not defined or empty, the plug-in tries to determine "
                    + "the type of column automatically (see description of property \"Col Password\")."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private boolean isPwdHashStringType;

    // insertUser adds this column whenever it is non-null and first fills a null bean value from
    // defaultAuthMethod. checkDefaultAuthMethod rejects a configuration that also lists this
    // column with a non-blank value in additionalInsertData, because the INSERT would then name
    // the same column twice.
    @StringProperty(
            optional = true,
            suggestedValues = "auth_method",
            description = "The name of the database column that holds the identifier for the authentication "
                    + "method to use for the user, if different authentication methods are supported. The "
                    + "column type is a string type column (<code>CHAR</code>, <code>VARCHAR</code>) and its "
                    + "value may be <code>NULL</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colAuthMethod;

    // Written into the bean itself before binding, so the default also appears in the
    // AfterInsertUserEvent. It is unused when colAuthMethod is null, and makeUserPersistent never
    // applies it.
    @StringProperty(
            optional = true,
            description = "The default authentication method value used when inserting new users that have no "
                    + "auth method set. This is only used if an authentication method column is configured.",
            suggestedValues = {"PASSWORD", "MATRIX", "MTAN", "OATH_OTP", "CERTIFICATE", "CRONTO", "EMAILOTP",
                    "SECURID", "SECOVID"}
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String defaultAuthMethod;

    // Handled like colAuthMethod, with defaultNextAuthMethod as the insert default and its own
    // duplicate check in checkDefaultAuthMethod.
    @StringProperty(
            optional = true,
            suggestedValues = "next_auth_method",
            description = "The name of the database column that holds the identifier for the next authentication "
                    + "method to use for the user after a migration. The column type is a string type column "
                    + "(<code>CHAR</code>, <code>VARCHAR</code>) and its value may be <code>NULL</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextAuthMethod;

    // Applied by insertUser only when colNextAuthMethod is non-null and the bean's next auth
    // method is null.
    @StringProperty(
            optional = true,
            description = "The default next authentication method value used when inserting new users that have "
                    + "no next auth method set. This is only used if a next authentication method column is configured.",
            suggestedValues = {"PASSWORD", "MATRIX", "MTAN", "OATH_OTP", "CERTIFICATE",
                    "EMAILOTP", "SECURID", "SECOVID"}
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String defaultNextAuthMethod;

    // insertUser binds this column whenever the name is non-null and passes the bean's date
    // through dateToSqlTimestamp even when that date is null. The login timestamps, by contrast,
    // are left out of the INSERT when the bean has no value.
    @StringProperty(
            optional = true,
            suggestedValues = "auth_migration_date",
            description = "The name of the database column that holds the date until which the migration of the "
                    + "authentication method must be performed. The column type is either "
                    + "<code>DATETIME</code> or <code>TIMESTAMP</code> and its value may be <code>NULL</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colAuthMigrationDate;

    // Read with false as the fallback handed to BooleanPersistencyHelper.getBoolean, inserted with
    // setBoolean, and compared through isLocked on update.
    @StringProperty(
            optional = true,
            suggestedValues = "locked",
            description = "The name of the database column with the flag indicating whether the user is locked or "
                    + "not."
                    + "<br/>Authenticators usually set a user locked after some number of consecutively failed "
                    + "login attempts. This column type is either <code>CHAR</code> or <code>NUMBER</code>. The "
                    + "value \"0\" is treated as <code>false</code>, any other value is treated as <code>"
                    + "true</code>."
                    + "<br/>If this column is not specified, users are not considered locked."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLocked;

    // Update and insert both pass the bean's reason through trimLockReasonTo50Chars, so at most
    // MAX_LOCK_REASON_LENGTH characters reach this column. The read path takes the column as
    // stored.
    @StringProperty(
            optional = true,
            suggestedValues = "lock_reason",
            description = "The name of the database column contains the reason why the users is locked."
                    + "<br/>This can be the hole description of the reason or a key to the string resource."
                    + "<br/>This column type is either <code>CHAR</code> or <code>VARCHAR</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockReason;

    // Read through getDatetime; a SQL NULL leaves the bean's lock date untouched. insertUser binds
    // it even when the bean holds null.
    @StringProperty(
            optional = true,
            suggestedValues = "lock_date",
            description = "The name of the database column contains the timestamp of the user locking."
                    + "<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockDate;

    // Read with ResultSet.getInt, so a SQL NULL reaches the bean as 0. insertUser binds the bean's
    // count with setInt whenever the column is configured.
    @StringProperty(
            optional = true,
            suggestedValues = "failed_logins",
            description = "The name of the database column holding the number of consecutively failed logins. The "
                    + "type of this column is <code>NUMBER</code>."
                    + "<br/>If this column is not specified, the failed logins are not counted."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFailedLogins;

    // Treated as an opaque string: getString on read, setString on insert and updateStringValue on
    // update. Nothing in this class interprets its content.
    @StringProperty(
            optional = true,
            suggestedValues = "failed_token_counts",
            description = "The name of the database column holding the counters for failed attempts on individual "
                    + "authentication tokens. The type of this column is <code>CLOB</code> (or a DB-type "
                    + "equivalent)."
                    + "<br/><em>If this column is not specified, the failed attempts in the flow-based REST "
                    + "authentication API are not counted.</em>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFailedTokenCounts;
    // Equals the Java name of the colFailedTokenCounts field. The validators below look properties
    // up by such field names (for example "colAuthMethod"), so renaming that field means changing
    // this constant too.
    public static final String COL_FAILED_TOKEN_COUNTS_FIELD = "colFailedTokenCounts";

    // Int column handled like colFailedLogins: NULL reads as 0, and insert binds the bean's count
    // whenever the column is configured.
    @StringProperty(
            optional = true,
            suggestedValues = "failed_logins_before",
            description = "The name of the database column holding the number of consecutively failed logins "
                    + "<b>before</b> the latest successful login. The "
                    + "type of this column is <code>NUMBER</code>."
                    + "<br/>If this column is not specified, the failed logins before the latest successful login are "
                    + "not counted."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFailedLoginsBeforeLatestLogin;

    // Read, inserted and updated as an int. With no column configured, the bean keeps whatever
    // count it was built with.
    @StringProperty(
            optional = true,
            suggestedValues = "total_logins",
            description = "The name of the database column holding the total number of successful logins. The "
                    + "type of this column is <code>NUMBER</code>."
                    + "<br/>If this column is not specified, the successful logins are not counted."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colTotalLogins;

    // Read with the bean's current flag as fallback. insertUser binds isPasswordChangeForced,
    // while update compares passwordChangeForced on the stored and the in-memory beans.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_chg_enf",
            description = "The name of the database column with the flag indicating whether the user must be "
                    + "forced to change the password."
                    + "<br/>This column type is either <code>CHAR</code> or <code>NUMBER</code>. The "
                    + "value \"0\" is treated as <code>false</code>, any other value is treated as <code>"
                    + "true</code>."
                    + "<br/>If this column is not specified, no password change is enforced."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPasswordChangeForced;

    // insertUser includes the column only when both the name and the bean's date are non-null, so
    // a user without a delivery date gets whatever the database supplies for a column left out of
    // the INSERT.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_lat_del",
            description = "The name of the database column with the date and time of the latest password delivery."
                    + "<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>. "
                    + "Note that it will work with most data types but depending on the chosen database data type, "
                    + "only the date without the time is stored."
                    + "<br/>If this column is not specified, the delivery date of the latest "
                    + "password is not provided to callers."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPasswordDeliveryDate;

    // Only preprocessConfiguration reads this raw text. It splits on commas and trims, so
    // 'smart_card_delivery_date, pin_delivery_date' becomes two names in
    // colOtherCredentialsDeliveryTimestampList. Reads and inserts use that list;
    // makeUserPersistent has no step for these columns.
    @StringProperty(
            optional = true,
            exampleValues = {"latest_token_delivery", "latest_list_delivery", "smart_card_delivery_date",
            "smart_card_delivery_date,pin_delivery_date"},
            description = "Comma-separated list of column names with the delivery dates of other credentials."
                    + "<br/>The type of every referenced column is either a <code>DATETIME</code> or "
                    + "<code>TIMESTAMP</code>."
                    + "<br/>This information can be used by components that care about not delivering more than "
                    + "one user credential at the same time."
                    + "<br/>If this column is not specified, no delivery dates are provided to callers."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colOtherCredentialsDeliveryTimestamps;

    // Included in the INSERT only when the bean has a generation date. On read, a NULL leaves the
    // bean untouched.
    @StringProperty(
            optional = true,
            exampleValues = {"pwd_lat_gen", "latest_password_generation", "pwd_gen_date"},
            description = "The name of the database column with the date and time of the latest password generation."
                    + "<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>."
                    + "<br/>This information is needed by components in which the generation date of a password "
                    + "and its delivery date is not necessarily the same. This can - for example - be the case "
                    + "when a generated credential is held back because another credential for the same "
                    + "user is delivered at the same time."
                    + "<br/>If this column is not specified, no password generation date is provided to callers."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPasswordGenerationDate;

    // Datetime column handled like colPasswordGenerationDate on read and insert, and by
    // updateDatetimeValue on update.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_lat_chg",
            description = "The name of the database column with the date and time of the latest password change."
                    + "<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>."
                    + "<br/>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestPasswordChange;

    // Same handling as colLatestPasswordChange; the public getter exposes the column name to other
    // code.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_next_chg",
            description = "The name of the database column with the date and time of next enforced password "
                    + "change."
                    + "<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>."
                    + "<br/>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextEnforcedPasswordChange;

    // Boolean column. insertUser binds the bean's flag whenever the column is configured,
    // including false, and the read path uses the bean's current flag as fallback.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_order_new",
            description = "The name of the database column with the flag indicating whether a new password "
                    + "should be generated for this user."
                    + "<br/>This column type is either <code>CHAR</code> or <code>NUMBER</code>. The "
                    + "value \"0\" is treated as false, any other value is treated as true."
                    + "<br/>If this column is not specified, the password order state is always reported to "
                    + "be <code>false</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPasswordOrderedFlag;

    // String column; insertUser binds the bean's value even when it is null.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_order_user",
            description = "The name of the database column with the user by whom a new password was ordered."
                    + "<br/>This column type is either <code>CHAR</code> or <code>VARCHAR</code>."
                    + "<br/>If this column is not specified, the password order user is always <code>null</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPasswordOrderedUser;

    // Unlike most datetime columns, insertUser binds this one whenever it is configured, passing a
    // null date through dateToSqlTimestamp.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_order_date",
            description = "The name of the database column with the date of when a new password was ordered."
                    + "<br/>This column type is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
                    + "<br/>If this column is not specified, the password order date is always <code>null</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPasswordOrderedDate;

    // Int column: NULL reads as 0, and insertUser binds the bean's counter.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_failed_resets",
            description = "<p>The name of the database column with the number of failed password reset attempts "
                    + "for flow-based password reset."
                    + " The type of this column is <code>NUMBER</code></p>."
                    + "<p><b>Security note:</b> If this column is not specified, failed password reset attempts "
                    + "are not counted, which enables brute-force attacks.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFailedPasswordResets;

    // On read, the value is split on commas with StringTokenizer and each token goes to
    // Role.parseRole untrimmed. insertUser writes the formatted roles joined with ',' only when
    // the bean has at least one role. Update passes the stored and computed role sets to
    // updateStringSetValue. checkRolesConfiguration rejects setting this together with rolesQuery.
    @StringProperty(
            optional = true,
            suggestedValues = "roles",
            description = "The name of the database column with a comma-separated list of roles granted to the "
                    + "user after successful authentication."
                    + "<br/>The type of this column is <code>CHAR</code> or <code>VARCHAR</code>."
                    + "<br/><b>Note:</b> There are other ways to determine a user's roles (see other "
                    + "configuration properties). If the roles granted to a user are obtained from "
                    + "other tables (via foreign keys), leave this property empty and use the "
                    + "property <code>roles-query</code> instead."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRoleString;

    // Run by addRoles on every lookup. Each ${userId}, with or without surrounding single quotes,
    // becomes a bind parameter set to the requested name, not the resolved key.
    // createRolesQueryStatement throws PersisterException when the placeholder is missing.
    @StringProperty(
            optional = true,
            exampleValues = "SELECT r.role_name from ROLE r, USER u, USER2ROLE u2r "
                    + "where u.userName = ${userId} AND u.id = u2r.user AND u2r.role = r.id",
            description = "As an alternative way to get the roles granted to the authenticated user as described in "
                    + "configuration property <code>Col Role String</code>, this property allows to "
                    + "retrieve the roles based on foreign tables."
                    + "<br/>This property defines an arbitrary SQL query that returns the roles "
                    + "associated with the user. <b>Note</b>: The statement must be such that the query "
                    + "returns rows consisting of one column only with the granted role!"
                    + " <br/>"
                    + "You may use the string <code>${userId}</code> to reference the user id of "
                    + "the authenticated user inside the SQL query. The reference may be used once "
                    + "or multiple times."
                    + "<p/>"
                    + "<i>Example</i>: In the following example, the user table is <code>USER</code>, "
                    + "there is role table <code>ROLE</code> and a table with the user-to-role mappings <code>USER2ROLE</code>: "
                    + "<p/>"
                    + "<code>roles-query=\"SELECT r.role_name from ROLE r, USER u, USER2ROLE u2r where u.userName = ${userId}"
                    + " AND u.id = u2r.user AND u2r.role = r.id\"</code>"
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String rolesQuery;

    // Parsed afresh by getStaticallyGrantedRoles each time it is used. The same strings are added
    // to beans returned by getPersistentUserByName and subtracted again in computeRolesToWrite,
    // where they are compared as plain strings with Role.formatRole output.
    @StringProperty(
            optional = true,
            exampleValues = {"role1,role2:300", "admin", "user:300,employee:600"},
            description = "A comma-separated list of roles (role names, optionally followed by a colon and a role idle "
                    + "timeout in seconds) that are granted to loaded users."
                    + "<br/> This set of roles is <i>added</i> to the otherwise determined set of roles. "
                    + "Thus, it does not replace otherwise determined roles but can be used in conjunction "
                    + "with other methods."
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String grantRoles;

    // The bean stores the opposite sense. The read path sets the invalid flag to the negated
    // column value, with false as the getBoolean fallback, and insert and update negate
    // getInvalidFlag before writing.
    @StringProperty(
            optional = true,
            suggestedValues = "valid",
            description = "Name of a database column with a flag indicating whether the user entry is valid or not."
                    + "<br/>The type of this column is either <code>CHAR</code> or <code>NUMBER</code>. "
                    + "The value \"0\" is treated as invalid, any other value is treated as valid."
                    + "<br/>If this column is not specified, all users are considered to be valid."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserValid;

    // insertUser tests this name with isNotBlank and also requires a non-null bean date, while the
    // read path only checks the name against null.
    @StringProperty(
            optional = true,
            suggestedValues = "not_valid_after",
            description = "The name of the database column indicating the point in time after which a user record "
                    + "is considered not valid anymore. The type of this column either <code>DATETIME</code> or "
                    + "<code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidAfter;

    // Same handling as colUserNotValidAfter, feeding the bean's valid-from date.
    @StringProperty(
            optional = true,
            suggestedValues = "not_valid_before",
            description = "The name of the database column indicating the point in time before which a user record "
                    + "is considered not valid yet. The type of this column either <code>DATETIME</code> or "
                    + "<code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidBefore;

    // insertUser adds it only when the bean has a value; the read path keeps the bean's value on
    // NULL. The public getter exposes the column name.
    @StringProperty(
            optional = true,
            suggestedValues = "lat_succ_login",
            description = "Name of the database column with the timestamp of the latest "
                    + "successful login. The type of this column is either <code>DATETIME</code> "
                    + "or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestSuccessfulLogin;

    // Same handling as colLatestSuccessfulLogin, for the second latest login.
    @StringProperty(
            optional = true,
            suggestedValues = "lat_succ_login2",
            description = "Name of the database column with the timestamp of the second latest "
                    + "successful login. The type of this column is either <code>DATETIME</code> "
                    + "or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSecondLatestSuccessfulLogin;

    // Datetime column, inserted only when the bean holds a value.
    @StringProperty(
            optional = true,
            suggestedValues = "lat_login_attempt",
            description = "Name of the database column with the timestamp of the latest "
                    + "attempted login (regardless of success or failure). The type of this column "
                    + "is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestLoginAttempt;

    // Datetime column, inserted only when the bean holds a value.
    @StringProperty(
            optional = true,
            suggestedValues = "first_login",
            description = "Name of the database column with the timestamp of very first login "
                    + "of this user. The type of this column is either <code>DATETIME</code> "
                    + "or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFirstLogin;

    // Int column; insertUser binds the bean's count whenever the column is configured.
    @StringProperty(
            optional = true,
            suggestedValues = {"unlock_attempts", "UNLOCK_ATTEMPTS"},
            description = "Name of the database column with the number of attempts of unlocking the user "
                    + "(e.g. through self-unlocking). The type of this column is "
                    + "<code>NUMBER</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUnlockAttempts;

    // Datetime column, inserted only when the bean holds a value.
    @StringProperty(
            optional = true,
            suggestedValues = {"lat_unlock_attempt", "LAT_UNLOCK_ATTEMPT"},
            description = "Name of the database column with the timestamp of the last unlock attempt "
                    + "of this user. The type of this column is either <code>DATETIME</code> "
                    + "or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestUnlockAttempt;

    // Boolean column read with false as fallback. Update and insert reach it through the private
    // getter, while the read path uses the field directly.
    @StringProperty(
            optional = true,
            suggestedValues = "self_registered",
            description = "Name of the database column with the flag indicating if the user is self-registered. "
                    + "This column type is either <code>CHAR</code> or <code>NUMBER</code>. The value "
                    + "\"0\" is treated as <code>false</code>, any other value is treated as <code>true</code>."
                    + "<br/>If this column is not specified, it will be assumed that no users are self-registered."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSelfRegisteredFlag;

    // Datetime column, inserted only when the bean holds a value; update and insert use the
    // private getter.
    @StringProperty(
            optional = true,
            suggestedValues = "self_registration_date",
            description = "Name of the database column with the timestamp of the user's self-registration. "
                    + "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSelfRegistrationDate;

    // Int column: insertUser binds the bean's count, and NULL reads as 0.
    @StringProperty(
            description =
                    "Name of the database column holding the number of completed resends of the channel "
                            + "verification token during the user's self-registration. The type of this column is "
                            + "<code>NUMBER</code>. "
                            + "<br/>If this column is not specified, "
                            + "the number of allowed resend attempts is not limited.",
            suggestedValues = "channel_verification_resends",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colChannelVerificationResends;

    // String column; insertUser tests the name with isNotBlank, the read path only with a null
    // check.
    @StringProperty(
            description =
                    "Name of the database column with the last global session id.",
            optional = true,
            suggestedValues = "last_gsid_value"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLastGSID;

    // Datetime column that insertUser writes whenever it is configured, even for a null bean date.
    @StringProperty(
            description =
                    "Name of the database column with the last update timestamp for the global session id.",
            optional = true,
            suggestedValues = "last_gsid_date"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLastGSIDDate;

    // Boolean column; the only boolean read with a literal true as fallback.
    @StringProperty(
            optional = true,
            suggestedValues = "secret_questions_enabled",
            description = "The name of the database column with the flag indicating whether secret question features are "
                    + "enabled for the user or not."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSecretQuestionsEnabled;

    // Appended through appendWhereClause to the single-user WHERE part and to the hard-delete and
    // undelete statements, so it restricts the lookup, every column update and deletion alike.
    // Listing and counting use additionalIteratorWhereClause instead. It must add no '?', because
    // those statements bind only index 1.
    @StringProperty(
        optional = true,
        exampleValues = {
            "GROUP = 'cus1' AND MANDATE = 'abc'",
            "deleted=0"},
        description = "Optional SQL query condition that is added to the where clause when searching the user by user name.<br/>"
            + "The SQL query <i>without</i> an additional where clause is "
            + "<code>SELECT * FROM usertable WHERE"
            + " colusername = 'username'</code> (real values for \"<code>usertable</code>\", \"<code>colusername</code>\""
            + " are taken from the configuration and \"<code>username</code>\" is taken from the user name input field of the login mask."
            + "<br/>The SQL query <i>with</i> an additional where clause <code>xyz</code> is:"
            + " <code>SELECT * FROM usertable WHERE colusername = 'username' AND xyz</code><br/>."
            + " <i>Example:</i> "
            + "If the value of this configuration setting is <code>\"GROUP = 'cus1' AND MANDATE = 'abc'\"</code> "
            + "the resulting query is "
            +
            "<code>SELECT * FROM usertable WHERE colusername = 'username' AND GROUP = 'cus1' AND MANDATE = 'abc'</code><br/>"
            + "See also property <code>search-condition-query</code>: It offers a more powerful (although slightly less "
            + "efficient) way to control the set of valid users."
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String additionalWhereClause;

    // Joined after the deleted condition by appendGlobalIteratorWhereClause. Counting always uses
    // it; listing uses it only when iteratorQuery is blank.
    @StringProperty(
        optional = true,
        exampleValues = {
            "GROUP = 'cus1' AND MANDATE = 'abc'",
            "deleted=0"},
        description = "Optional SQL query condition that is added to the where clause when iterating over users.<br/>"
            + "The SQL query <i>without</i> an additional where clause is "
            + "<code>SELECT colusername FROM usertable</code> (real values for \"<code>usertable</code>\", \"<code>colusername</code>\""
            + " are taken from the configuration.<br/>The SQL query <i>with</i> an additional where clause <code>xyz</code> is:"
            + " <code>SELECT colusername FROM usertable WHERE xyz</code><br/>."
            + " <i>Example:</i> "
            + "If the value of this configuration setting is <code>\"GROUP = 'cus1' AND MANDATE = 'abc'\"</code> "
            + "the resulting query is "
            +
            "<code>SELECT colusername FROM usertable WHERE GROUP = 'cus1' AND MANDATE = 'abc'</code><br/>"
            + "See also property <code>search-condition-query</code>: It offers a more powerful (although slightly less "
            + "efficient) way to control the set of valid users."
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String additionalIteratorWhereClause;

    // When this is not blank, listing starts from this text unchanged and adds neither the deleted
    // condition nor additionalIteratorWhereClause. getMatchingUserIds appends its own LIKE group
    // through appendAndOrWhere, then any ORDER BY. The first selected column is read as the user
    // id.
    @StringProperty(
        optional = true,
        exampleValues = {
            "SELECT p.id from PERSON p, User u where u.person_id = p.id"},
        description = "This query is used to get all user ids (or all matching user ids) instead of the default generated query defined by the user table, the username column and the context data fields.<p>"
            + "Specifying such a query is only necessary if the username cannot be used as primary key in the user table"
            + " (this only if property \"User Name Resolve Query\" is specified).</p><p><p>"
            + "The query must be such that it returns one-column records one username (userid) per row.</p>"
            + "Note that his query is used both when returning all user ids and when returning only matching user ids (filtered by the user)."
            + " Thus, the query must be such that LIKE-clauses against context data columns work."
            + " This usually means that you must join the result with the user table (even if the user id is not read from the usertable)"
            + " so the LIKE-clauses can access the context data of the user table."
            + " Failing to do so will result in runtime SQL syntax exceptions!</p>"
            + "<p><b>Note:</b> If this property is specified, \"Additional Iterator Clauses\" and the deleted flag "
            + "is ignored. They must be part of the query itself!</p>"
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String iteratorQuery;

    // preprocessConfiguration turns this into searchConditionPreparedQuery, where each referenced
    // field becomes a '?' bound to that column of the found row.
    // ensureAdditionalQueryConfirmsThisResult then runs it on every lookup, including the lookups
    // made inside write operations.
    @StringProperty(
        optional = true,
        removeQuotes = true,
        exampleValues = {
            "SELECT p.valid FROM PERSON p WHERE p.person_no = ${person_no}"},
        description = "A way to limit the set of valid users with an arbitrary SQL query.<br/> "
            + "(See also configuration property <code>additional-where-clause</code>: it offers a different, slightly "
            + "more efficient but less powerful way to limit the set of valid users).<br/> After the user has been "
            + "found by username (and matching the optional additional where clause as specified by configuration property "
            + "<code>additional-where-clause</code>) the query specified by this configuration property is executed. If "
            + "the result of the query is <code>true</code> or <code>1</code>, the user is considered valid. In all other "
            + "cases, the user is not valid, i.e. the behaviour is as if the user would not exist. <p/>The value of this "
            + "configuration property can be empty (no effect) or any valid SQL query. You can use values of the user "
            + "record (Record selected from table specified by configuration property <code>user-table-name</code> by user "
            + "name and optionally <code>additional where clause</code>) in the query as follows: <code>${xxx}</code> refers "
            + "to the field (column) <code>xxx</code> from the selected user record.<p/> <i>Example:</i> In our example "
            + "the selected user record has the following values (column name = value): <code>user_id</code> = <code>"
            + "'freddie'</code>, <code>person_no</code> = <code>13</code>, ... <br/>Further, there is a different "
            + "database table <code>PERSON</code> which is referenced by the user table. The table <code>PERSON</code> has "
            + "a column of type boolean called \"valid\" which indicates whether a person record is valid or not. Consider "
            + "the following value for this configuration property: <code>SELECT p.valid FROM PERSON p WHERE "
            + "p.person_no = ${person_no}</code><br/> Thus, when looking for the user record (given the username and "
            + "the matching the optional additonal where part), the above query is executed where <code>${person_no}</code> "
            + "is substituted by the value <code>13</code> of field "
            + "<code>person_no</code> of the selected user record."
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String searchConditionQuery;

    /**
     * The name of the property to define the context data columns.
     */
    public static final String CONTEXT_DATA_COLUMNS_PROPERTY = "contextDataColumns";
    // Each entry maps a context data name to a user-table column. It is either a
    // LegacyContextDataItem, typed from the value by HeuristicJavaTypes, or a
    // TypedContextDataItemConfig with its own database accessor; any other kind throws
    // IllegalStateException on update or insert. On read these columns are applied after
    // additionalContextData, so they win when names collide.
    @PluginListProperty(
        optional = true,
        description = "<p>A list of database columns that are loaded/stored in the user's context data container.</p><p>"
            +
            "Use either an appropriately typed instance (preferred) or the legacy type using auto-detection (the default up to IAM 6.4)."
            + "</p>"
    )
    @GroupProperty(groupIdentifier = "Context Data")
    private List<ContextDataItemConfig> contextDataColumns;


    /**
     * The name of the property to define the additional context data.
     */
    public static final String ADDITIONAL_CONTEXT_DATA_PROPERTY = "additionalContextData";
    // Each element pairs a context data name with a query that preprocessConfiguration prepares.
    // Names listed here are dropped from the searchable columns and make validate reject sorting
    // by them, because their values come from separate queries, not from user-table columns.
    @PluginListProperty(optional = true,
        description = "This selector allows to read context data from other tables by executing the specified query. "
            + "The selector of this configuration property specifies the name of the context data variable to be read. "
            + "The value of this configuration property may be empty (no effect) or any valid SQL query. You can use "
            + "the values of the user record (Record selected from table specified by property <code>user-table-name</code> "
            + "by user name) in the query as follows: <code>${xxx}</code> refers to the field (column) <code>xxx</code> "
            + "from the selected user record.<p/><b>Note</b>: These context data values are <b>read only</b>! When "
            + "fetching user records, the query will be executed for each user and the values will be added to the "
            + "context data container. Modified, new or deleted values will not be written when user records are updated."
            + "<p/>Also note that context data fields defined in configuration property <code>context-data-columns</code> override "
            + "corresponding entries in this property."
            + "<p>Example:<br/>"
            + "<code>SELECT p.mobile_no FROM person p WHERE p.person_no = ${person_no}</code></p>")
    @GroupProperty(groupIdentifier = "Context Data")
    private List<AdditionalContextData> additionalContextData;

    // Blank means hard delete and no deleted filter. Otherwise deleteUser changes the value from 0
    // to 1, undeleteUser sets it to 0, insertUser binds false, and lookups, listing and counting
    // add 'column = 0' unless findDeleted is true.
    @StringProperty(optional = true, suggestedValues = {"deleted"},
        description = "The name of a column that marks a record as deleted. A record that has been "
            + "marked as deleted is ignored by this persister.<br/> <b>Note:</b> If a user is deleted "
            + "and this property is defined, the record is only marked as deleted and not really removed "
            + "from the database! If this property is not defined and a user is deleted, the record is "
            + "deleted from the database. The type of this column is either <code>NUMBER</code> (recommended) or <code>CHAR"
            + "</code>. The value \"1\" represents a deleted user, \"0\" represents a non-deleted user."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colDeleted;

    // Read as a long on lookup and written as that value plus one by updateAuditColumns;
    // insertUser starts it at 0. Example: a row read with 41 is written back with 42, in the same
    // transaction as the other changes.
    @StringProperty(optional = true, suggestedValues = {"rowVersionId"},
        description = "Name of a database column containing a numerical version id that is automatically "
            + "incremented by one when a record is changed.<br/>Such a technical column is used by some "
            + "applications or libraries (such as Hibernate) to implement optimistic locking.<p>Note "
            + "that this plugin still uses its own data-based optimistic locking mechanism. It just "
            + "increments the value within a transaction in order to be compliant with other components' "
            + "locking mechanisms.</p><p>The column must be of an integer type. Usually a long type is "
            + "used.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colVersionId;

    // Written only by insertUser, with the JVM's current time as a new Timestamp.
    @StringProperty(optional = true, suggestedValues = {"rowInsertDate"},
        description = "Name of a database column with the date and time this record was created. "
            + "The timestamp is written by this plugin at the time the record is inserted by "
            + "this plugin.<p>"
            + "The type of the column must be compatible with a timestamp.</p>"
            +
            "<p>Note that - if configured (see separate property) - user information may also be written to "
            + "the database at the same time.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordInsertionDate;

    // Written only by insertUser, with recordModificationUser as value.
    @StringProperty(optional = true, suggestedValues = {"rowInsertUser"},
        description = "Name of a database column with the name of the system that inserted the record. "
            + "The name is determined by configuration property \"Record Modification User\" and is "
            + "written by this plugin at the time the record is inserted by this plugin."
            + "<p>Note that - if configured (see separate property) - the insertion date may also be written to"
            + " the database at the same time.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordInsertionUser;

    // Written by insertUser and by updateAuditColumns, each time with the JVM's current time.
    @StringProperty(optional = true, suggestedValues = {"rowUpdateDate"},
        description = "Name of a database column with the date and time this record was modified. "
            + "The timestamp is written by this plugin at the time the record is modified (or created) by "
            + "this plugin.<p>"
            + "The type of the column must be compatible with a timestamp.</p>"
            +
            "<p>Note that - if configured (see separate property) - user information may also be written to "
            + "the database at the same time.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordModificationDate;

    // Written by insertUser and by updateAuditColumns, with recordModificationUser as value.
    @StringProperty(optional = true, suggestedValues = {"rowUpdateUser"},
        description = "Name of a database column with the name of the system that modified the record. "
            + "The name is determined by configuration property \"Record Modification User\" and is "
            + "written by this plugin at the time the record is modified (or created) by this plugin."
            + "<p>Note that - if configured (see separate property) - the modification date may also be "
            + "written to the database at the same time.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordModificationUser;

    // The single value written to both the insertion-user and the modification-user columns.
    @StringProperty(
        optional = true,
        defaultValue = "Medusa",
        suggestedValues = {"Airlock"},
        description = "Specifies a string (typically the name associated with the system using this plugin) that "
            + "is written to the database fields specified by properties \"Col Record Insertion User\" and "
            +
            "\"Col Record Modification User\" when this plugin creates or modifies a user record."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String recordModificationUser;

    // Columns are appended after every bound column, and values are pasted after the placeholders
    // as raw SQL text. They therefore take no bind position and are not counted in
    // numberOfParameters.
    @PluginListProperty(
        optional = true,
        description = "This property defines a list of name/value pairs used in insert statements "
            + "when a new record is inserted.<p>This allows you to add arbitrary fixed or dynamic values "
            + "when a new record is created. This is useful if some database fields may not be NULL but "
            + "are not inserted by this plugin by default.</p>"
            + "<p><b>Caution:</b> Make sure to appropriately escape values (e.g. use single quotes around "
            + "strings). They are used as provided in the SQL insert statements. This allows calling database "
            + "dependent functions (e.g. in order to get a sequence number, system date, etc).</p>"
            +
            "<p><b>Caution:</b> If the columns specified here are the same as configured in the context data "
            +
            "fields or in any \"Col ...\" property, remove them from the other places for this persister instance.</p>"
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private List<DatabaseField> additionalInsertData;

    // Registered on a new EventBus in preprocessConfiguration. A listener that vetoes a Before
    // event makes the operation throw PersisterException before any connection is opened.
    @PluginListProperty(
        optional = true,
        description = "This property defines a list of User Change Event Listeners that listen to one"
            + " or more events posted by a user persister and perform corresponding actions, e.g. to keep"
            + " consistency with other tables."
    )
    @GroupProperty(groupIdentifier = "Event Listener Settings")
    private List<UserChangeEventListener> userChangeEventListeners;

    // Only exposed through getRowsetRangePattern; no statement in this class uses it.
    @StringProperty(
        optional = true,
        suggestedValues = {
            "LIMIT %2$d OFFSET %1$d",
            "OFFSET %1$d ROWS FETCH NEXT %2$d ROWS ONLY"
        },
        description = "<p><em>This property only has an effect if used in connection with a \"Database User Store\".</em></p>"
            + "<p>A string formatter pattern describing how to constrain the result set to a subrange of all results.\n"
            + "Set this value in case Airlock IAM cannot determine the optimal query pattern automatically.</p>\n"
            + "<p>The first argument is the number of rows to skip (offset), and the second argument is the number of rows to return (limit)."
            + "</p>\n"
            + "<p>If no pattern is set, Airlock IAM will attempt to automatically determine the query based on the database type.</p>\n"
            + "<p>Commonly used patterns:</p>\n"
            + "<ul>"
            + "<li><b>LIMIT %2$d OFFSET %1$d</b> for MySQL, MariaDB, H2, HSQLDB, PostgreSQL, SQLite</li>\n"
            + "<li><b>OFFSET %1$d ROWS FETCH NEXT %2$d ROWS ONLY</b> for SQL:2008 standard, Derby, SQL Server 2012, Oracle 12c</li>"
            + "</ul>")
    @GroupProperty(groupIdentifier = "Query Optimization")
    private String rowsetRangePattern;

    // Only exposed through its getter; validateMatchingPatterns requires it to contain both '%s'
    // and '?'.
    @StringProperty(
        optional = true,
        suggestedValues = {
            "%s = ?",
            "%s = BINARY ?"
        },
        defaultValue = "%s = ?",
        description = "<p><em>This property only has an effect if used in connection with a \"Database User Store\".</em></p>"
            + "A String formatter pattern describing how to compare a string field on equality, case sensitive."
            + "<p>If the database is already case sensitive (most DBs, except MySQL and MariaDB) the default value can be used.</p>"
            + "<p>The argument (%s) is the name of the field to compare, and the question mark is the value to be searched for."
            + "</p>"
            + "<p>Commonly used patterns:</p>"
            + "<ul>"
            + "<li><b>%s = ?</b> &ndash; in most cases</li>"
            + "<li><b>BINARY `%s` = ?</b> &ndash; for MySQL and MariaDB databases with standard (case insensitive) settings</li>"
            + "</ul>"
    )
    @GroupProperty(groupIdentifier = "Query Optimization")
    private String caseSensitiveExactMatching;
    private static final String CASE_SENSITIVE_EXACT_MATCHING_FIELD = "caseSensitiveExactMatching";

    // Exposed through its getter; validateMatchingPatterns also requires
    // DatabaseEscaping.isLikeClause to accept it.
    @StringProperty(
        optional = true,
        suggestedValues = {
            "%s LIKE ?",
            "%s LIKE BINARY ?",
            "%s COLLATE latin1_general_cs LIKE ?"
        },
        defaultValue = "%s LIKE ?",
        description = "<p><em>This property only has an effect if used in connection with a \"Database User Store\".</em></p>"
            + "A String formatter pattern describing how to search in a string field, case sensitive."
            + "<p>If the database is already case sensitive (most DBs, except MySQL and MariaDB) the default value can be used.</p>"
            + "<p>The argument (%s) is the name of the field to compare, and the question mark is the value to be searched for. <b>Important:"
            + "</b> This is used for approximate matching, e.g. \"contains\" matching, where the search value could be like \"%bla%\", thus "
            + "the \"LIKE\" operator must be used instead of the equality sign.</p>"
            + "<p>Commonly used patterns:</p>"
            + "<ul>"
            + "<li><b>%s LIKE ?</b> &ndash; in most cases</li>"
            + "<li><b>%s LIKE BINARY ?</b> &ndash; for MySQL and MariaDB databases with standard (case insensitive) settings</li>"
            + "<li><b>%s COLLATE latin1_general_cs LIKE ?</b> &ndash; alternative for MySQL and MariaDB, possibly more efficient, but collation"
            + " must be known</li>"
            + "</ul>"
    )
    @GroupProperty(groupIdentifier = "Query Optimization")
    private String caseSensitiveMatching;
    private static final String CASE_SENSITIVE_MATCHING_FIELD = "caseSensitiveMatching";

    // Exposed through its getter; validated only for containing '%s' and '?'.
    @StringProperty(
        optional = true,
        suggestedValues = {
            "%s = ?",
            "LOWER( %s ) = LOWER ( ? )",
            "%s COLLATE latin1_general_ci LIKE ?"
        },
        defaultValue = "LOWER( %s ) = LOWER ( ? )",
        description = "<p><em>This property only has an effect if used in connection with a \"Database User Store\".</em></p>"
            + "A String formatter pattern describing how to compare a string database field on equality, case insensitive."
            + "<p>If the database is already case insensitive (e.g. MySQL and MariaDB) the default value can be used.</p>"
            + "<p>The argument (%s) is the name of the field to compare, and the question mark is the value to be searched for. "
            + "For some databases a less efficient \"LIKE\" operator has to be used for this.</p>"
            + "<p>Depending on used DB and version, as well as the specific setup, different values can be the most efficient. "
            + "For large user repositories, a DB expert might be consulted or tests with different settings should be performed.</p>"
            + "<p>Commonly used patterns:</p>"
            + "<ul>"
            + "<li><b>LOWER( %s ) = LOWER ( ? )</b> &ndash; works for most DBs, tested with Oracle DB. Note that this is only really efficient, "
            + "if a lower-case index is created for the relevant columns."
            + "<li><b>%s COLLATE latin1_general_ci = ?</b> &ndash; recommended for MSSQL.</li>"
            + "<li><b>%s = ?</b> &ndash; for databases with default case insensitive matching, e.g. MySQL and MariaDB "
            + "with standard settings</li>"
    )
    @GroupProperty(groupIdentifier = "Query Optimization")
    private String caseInsensitiveExactMatching;
    private static final String CASE_INSENSITIVE_EXACT_MATCHING_FIELD = "caseInsensitiveExactMatching";

    // Exposed through its getter; validated for '%s' and '?' and as a LIKE clause.
    @StringProperty(
        optional = true,
        suggestedValues = {
            "%s LIKE ?",
            "LOWER( %s ) LIKE LOWER ( ? )",
            "%s COLLATE latin1_general_ci LIKE ?",
            "%s ILIKE ?"
        },
        defaultValue = "LOWER( %s ) LIKE LOWER ( ? )",
        description = "<p><em>This property only has an effect if used in connection with a \"Database User Store\".</em></p>"
            +
            "A String formatter pattern describing how to compare a string database field on equality, case insensitive."
            + "<p>If the database is already case insensitive (e.g. MySQL and MariaDB) the default value can be used.</p>"
            + "<p>The argument (%s) is the name of the field to compare, and the question mark is the value to be searched for. <b>Important:"
            + "</b> This is used for approximate matching, e.g. \"contains\" matching, where the search value could be like \"%bla%\", thus "
            + "the \"LIKE\" operator must be used instead of the equality sign.</p>"
            + "<p>Depending on used DB and version, as well as the specific setup, different values can be the most efficient. "
            + "For large user repositories, a DB expert might be consulted or tests with different settings should be performed.</p>"
            + "<p>Commonly used patterns:</p>"
            + "<ul>"
            + "<li><b>LOWER( %s ) LIKE LOWER ( ? )</b> &ndash; works for most DBs, tested with Oracle DB. Note that this is only really efficient"
            + ", "
            + "if a lower-case index is created for the relevant columns."
            + "<li><b>%s COLLATE latin1_general_ci LIKE ?</b> &ndash; recommended for MSSQL.</li>"
            + "<li><b>%s LIKE ?</b> &ndash; for databases with default case insensitive matching, e.g. MySQL and MariaDB "
            + "with standard settings</li>"
            + "<li><b>%s ILIKE ?</b> &ndash; for PostgreSQL databases</li>"
            + "</ul>"
    )
    @GroupProperty(groupIdentifier = "Query Optimization")
    private String caseInsensitiveMatching;
    private static final String CASE_INSENSITIVE_MATCHING_FIELD = "caseInsensitiveMatching";


    // Null until preprocessConfiguration runs; every Before and After event of this class is
    // posted through it.
    private EventBus userChangeEventBus;
    // Split form of colOtherCredentialsDeliveryTimestamps. It is never null once
    // preprocessConfiguration has run, so the read and insert paths call isEmpty on it directly.
    private List<String> colOtherCredentialsDeliveryTimestampList;
    // Null when searchConditionQuery is null or parses into no tokens; lookups then skip the extra
    // query.
    @Nullable
    private SearchConditionQuery searchConditionPreparedQuery;
    // Keyed by additional context data name. A null value marks a blank query, which
    // addAdditionalContextData skips.
    private Map<String, String> contextDataPreparedQueries;
    // Same keys as contextDataPreparedQueries; the i-th name gives the row column whose value is
    // bound to the i-th '?' of that query.
    private Map<String, String[]> contextDataQueryVariableNames;


    // Pairs the '?' form of the search condition with the row columns to bind, in order. It is
    // filled once in preprocessConfiguration and only read afterwards.
    private static class SearchConditionQuery {
        private final String preparedQueryString;
        private String[] variableNames;

        public SearchConditionQuery(String queryString) {
            preparedQueryString = queryString;
        }

        /**
         * Copies the array, so later changes to the caller's array do not affect the stored names.
         */
        public void setVariableNames(String[] varNames) {
            variableNames = Arrays.copyOf(varNames, varNames.length);
        }

        public String getQueryString() {
            return preparedQueryString;
        }

        /**
         * Returns the stored array itself, not a copy; the only caller just reads it.
         */
        public String[] getVariableNames() {
            return variableNames;
        }
    }

    // Stores every configuration value as given, without checks. The event bus, the prepared
    // queries and the split credential column list stay null until preprocessConfiguration runs.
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


    public SqlDataSource getSqlDataSource() {
        return sqlDataSource;
    }

    public String getUserTableName() {
        return userTableName;
    }

    public String getColUserName() {
        return colUserName;
    }

    @Nullable
    public String getColUserLocked() {
        return colUserLocked;
    }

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

    // Private getters used by makeUserPersistent and insertUser; createUserFromResultSet reads the
    // same fields directly.
    @Nullable
    private String getColSelfRegisteredFlag() {
        return colSelfRegisteredFlag;
    }

    @Nullable
    private String getColSelfRegistrationDate() {
        return colSelfRegistrationDate;
    }

    @Nullable
    public String getAdditionalIteratorWhereClause() {
        return additionalIteratorWhereClause;
    }

    @Nullable
    public String getIteratorQuery() {
        return iteratorQuery;
    }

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

    // Falls back to UNKNOWN when no data source is set, so callers such as isUniqueIndexViolation
    // need no null test.
    @Override
    public DatabaseType getDbType() {
        return sqlDataSource == null ? DatabaseType.UNKNOWN : sqlDataSource.getDbType();
    }

    // Looks the user up on its own read-only connection, which try-with-resources closes.
    // NotFoundException and NotUniqueException from the lookup reach the caller as declared. A
    // SQLException from opening, configuring or closing the connection is wrapped in
    // PersisterException with the name log-safely quoted. The bean is returned through
    // AuthUserBeanWithOriginalUserImpl.fromAuthUserBean after the grantRoles roles have been
    // added.
    @Override
    public PersistentUser getPersistentUserByName(String name) throws NotUniqueException, NotFoundException, PersisterException {
        // Rejected before a connection is taken.
        if (name == null) {
            throw new IllegalArgumentException("Name parameter must not be null.");
        } else {

            try (Connection conn = sqlDataSource.getConnection()) {
                // Marks the connection as reading only, since this path only runs queries.
                conn.setReadOnly(true);
                AuthUserBean user =
                        getPersistentUserByNameInternal(conn, name, false).getUser();
                // Granted roles are added here rather than inside the lookup. Write operations
                // call the lookup directly, so they compare against the row without these roles.
                addStaticallyGrantedRoles(user);
                return AuthUserBeanWithOriginalUserImpl.fromAuthUserBean(user);
            } catch (SQLException e) {
                throw new PersisterException("Error while searching user with name " + LogUtil.logSafeQuote(
                        name) + " (getting connection from data source): " + e.getMessage(), e);
            }
        }
    }

    // Runs one lookup on the caller's connection, so the lookup joins the caller's transaction;
    // findDeleted drops the deleted condition. No granted roles are added.
    private UserWithInternalData getPersistentUserByNameInternal(Connection conn, String username,
                                                                 boolean findDeleted) throws NotUniqueException, NotFoundException, PersisterException {
        return new PersistentUserByNameQuery(conn, username, findDeleted).lookup();
    }

	// Compares a stored state with the new state column by column and commits all resulting writes
	// together. The stored state is the original bean when the caller passes an
	// AuthUserBeanWithOriginalUser, else the row read now. The read runs in both cases, because it
	// throws NotFound or NotUnique for a missing or ambiguous user and supplies the version id for
	// the audit columns. Any failure rolls back, and the connection is always closed.
	// AfterUpdateUserEvent follows only a successful commit.
	@SuppressFBWarnings("REC_CATCH_EXCEPTION")
	@Override
	public void makeUserPersistent(PersistentUser persistentUser)
			throws NotFoundException, NotUniqueException, PersisterException {
		// Feeds only the debug timing messages.
		long startTime = System.currentTimeMillis();
		if (persistentUser == null) {
			throw new IllegalArgumentException("persistent user null");
		}
		// Checked before the event is posted, because BeforeUpdateUserEvent takes a
		// PersistentUserWithPassword.
		if (!(persistentUser instanceof PersistentUserWithPassword)) {
			throw new PersisterException("This persister expects persistent users to be of type (or a subtype) "
					+ PersistentUserWithPassword.class.getName());
		}
		BeforeUpdateUserEvent beforeUpdateUserEvent = new BeforeUpdateUserEvent((PersistentUserWithPassword)persistentUser);
		// Posted before a connection is opened, so a veto throws PersisterException with nothing
		// to roll back.
		postVetoableEvent(beforeUpdateUserEvent);
		AuthUserBean userInMemory;
		// From here on the converted bean is the new state. The argument itself is used only for
		// the type checks, the original-bean branch and messages.
		userInMemory = AuthUserBeanImpl.convert(persistentUser);

		String username = userInMemory.getName();

		AuthUserBean userOnDb;
		Connection conn = null;

		try {
			// Write connection with read-only off and auto-commit off, so every column update and
			// the audit update below commit or roll back together.
			conn = sqlDataSource.getConnection();
			conn.setReadOnly(false);
			conn.setAutoCommit(false);
			UserWithInternalData userWithInternalData = getPersistentUserByNameInternal(conn, username, false);

			// A caller holding the bean as loaded has that snapshot compared, so differences are
			// computed against what this caller loaded, not against the current row.
			if (persistentUser instanceof AuthUserBeanWithOriginalUser) {
				AuthUserBeanWithOriginalUser authUserBeanWithOriginalUser = (AuthUserBeanWithOriginalUser)persistentUser;
				userOnDb = authUserBeanWithOriginalUser.getOriginalAuthUserBean();
			} else {
				userOnDb = userWithInternalData.getUser();
			}

			// Bind key for the '?' in every UPDATE below. Each update repeats the full WHERE part,
			// including the deleted and additional conditions.
			String usernameToUse = lookupUsernameByCustomQuery(conn, username, this.userNameResolveQuery);

			if (LOG.isDebugEnabled()) {
				LOG.debug("saving user to db: user on db is " + userOnDb.toString() + "  -- user to be saved is "
						+ persistentUser);
			}

			// going through all user fields, checking for modification and
			// updating the DB accordingly.

			boolean recordUpdated = false;
			// Every helper gets the same WHERE part and key. The non-short-circuit |= runs every
			// helper even after one has returned true, and recordUpdated ends true if any of them
			// did.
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

			// Boolean columns go through updateBooleanValue with the stored and the new flag.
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

			// The new reason is cut to MAX_LOCK_REASON_LENGTH before it reaches the helper,
			// matching what insertUser stores.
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

			// validFrom maps to the not-valid-before column and validTo to the not-valid-after
			// column, the same pairing createUserFromResultSet uses on read.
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

			// Uses the private getters, which return the same fields the read path uses.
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
			// Both arrays follow the beans' own role order. computeRolesToWrite turns them into
			// sets, so the order does not matter.
			String[] sortedRolesInMemory = userInMemory.getRoles().stream().map(Role::formatRole).toList()
					.toArray(new String[]{});

			// Removes grantRoles entries the stored state did not already hold, so roles added on
			// read do not become stored roles. Example: grantRoles 'admin', stored {editor}, in
			// memory {editor, admin} gives {editor}.
			Set<String> rolesToWrite = computeRolesToWrite(sortedRolesOnDb, sortedRolesInMemory);

			// The stored side is passed as a set of formatted roles, matching the set form of
			// rolesToWrite.
			recordUpdated |= updateStringSetValue(conn, userTableName, colRoleString,
					wherePartOfPreparedStatement(), userOnDb.getRoles().stream()
							.map(Role::formatRole).collect(Collectors.toSet()),
					rolesToWrite, "Updating granted roles for user \"" + username + "\".", false, usernameToUse);

			// The string-type flag tells updateBinaryValue how the password column is typed.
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

			// Only configured mappings are visited, so context data entries without a mapping,
			// including values read by additionalContextData queries, are never written.
			for (ContextDataItemConfig mapping : contextDataColumns) {
				Object contextDataValue = userInMemory.getContextData().get(mapping.getContextDataName());
				String columnName = mapping.getDatabaseColumnName();
				Object valueOnDb = userOnDb.getContextData().get(mapping.getContextDataName());
				// Legacy read-only items are skipped outright.
				if (mapping instanceof LegacyContextDataItem) {
					if (mapping.isReadonlyOnUpdate()) {
						continue;
					}

					recordUpdated |= updateObjectValue(conn, userTableName, columnName, wherePartOfPreparedStatement(),
							valueOnDb, contextDataValue, "Updating context data for user \"" + username + "\".", false,
							usernameToUse);
				} else if (mapping instanceof TypedContextDataItemConfig typedMapping) {
					// A typed read-only item is skipped only when its accessor reports a needed
					// update, which lets the skip be logged. When no update is needed, it still
					// reaches updateTypedValue with values its accessor considers unchanged.
					if (mapping.isReadonlyOnUpdate() && typedMapping.getDatabaseAccessor().isUpdateNecessary(valueOnDb, contextDataValue)) {
						LOG.debug("Not updating modified but readonly context data field " + LogUtil.quote(mapping.getContextDataName()));
						continue;
					}
					recordUpdated |= updateTypedValue(conn, userTableName, columnName, wherePartOfPreparedStatement(), typedMapping.getDatabaseAccessor(),
							valueOnDb, contextDataValue, "Updating context data for user \"" + username + "\".", usernameToUse);
				} else {
					// Reached only by a ContextDataItemConfig of another kind; the generic handler
					// below rolls the transaction back and wraps the exception.
					throw new IllegalStateException("Unknown maping type: " + mapping.getClass().getName());
				}
			}

			// Version id, modification user and modification date are written only when at least
			// one helper returned true, so an unchanged user keeps its audit columns.
			if (recordUpdated) {
				updateAuditColumns(conn, username, userWithInternalData, usernameToUse, false);
			}

			// The commit comes before the debug output, so the logged duration includes it.
			conn.commit();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Committed updates for user " + persistentUser);
				LOG.debug("Committing user " + persistentUser.getName() + " to DB took "
						+ elapsedTimeInMsSince(startTime) + " ms");
			}
		} catch (NotFoundException | NotUniqueException e) {
			// NotFound and NotUnique keep their type for the caller after the rollback. Any other
			// exception, including a PersisterException from a helper or an IllegalStateException
			// from the mapping check, is wrapped in a new PersisterException below.
			reportException(persistentUser, startTime);
			rollbackAfterException(conn, e);
			throw e;

		} catch (Exception e) {
			reportException(persistentUser, startTime);
			rollbackAfterException(conn, e);
			throw new PersisterException(
					"Error while updating user with name " + LogUtil.logSafeQuote(username) + ": " + e.getMessage(), e);
		} finally {
			// Runs after commit or rollback alike; errors while closing are only logged.
			closeConnectionIgnoringExceptions(conn);
		}
		// Placed outside the try, so it is reached only when no exception left it; listeners get
		// the stored and the new bean.
		userChangeEventBus.post(new AfterUpdateUserEvent(userOnDb, userInMemory));

	}

    /**
     * POJO (and data holder) for a user object with additional information about the user record.
     */
    private static class UserWithInternalData {
        /**
         * Bean built from the row, without granted roles.
         */
        private final AuthUserBean user;
        /**
         * Null when colVersionId is blank; otherwise the value read from the row, which is 0 for
         * SQL NULL because ResultSet.getLong returns 0 then.
         */
        private Long versionId;
        /**
         * True only when colDeleted is configured and the row's flag reads true; fixed at
         * construction.
         */
        private final boolean isMarkedDeleted;

        public UserWithInternalData(AuthUserBean u, boolean isMarkedDeleted) {
            this.user = u;
            this.isMarkedDeleted = isMarkedDeleted;
        }

        /**
         * @return The user.
         */
        public AuthUserBean getUser() {
            return user;
        }

        /**
         * @return true if the deleted flag is set in the user record.
         */
        public boolean isMarkedDeleted() {
            return isMarkedDeleted;
        }

        /**
         * @return the version id that should be set after persisting this user.
         */
        public Long getNextVersionId() {
            // Example: a stored 41 gives 42; null stays null.
            return versionId == null ? null : Long.valueOf(versionId.longValue() + 1);
        }

        /**
         * @param versionId the version id as read from the database.
         */
        public void setVersionId(Long versionId) {
            this.versionId = versionId;
        }
    }

    // Returns null unchanged. A reason longer than MAX_LOCK_REASON_LENGTH is cut to its first 50
    // characters, so 60 characters become 50, and every such cut logs a warning that includes the
    // full reason.
    private String trimLockReasonTo50Chars(AuthUserBean userInMemory) {
        String lockReason = userInMemory.getLockReason();
        if (lockReason != null && lockReason.length() > MAX_LOCK_REASON_LENGTH) {
            LOG.warn(LogTypes.DATABASE_ACCESS, "The lock reason " + lockReason
                     + " is too long. We limit its length to 50 characters for security reasons."
                     + " Please change your configuration to ensure the lock reason length does not exceed 50 characters.");
            return lockReason.substring(0, MAX_LOCK_REASON_LENGTH);
        }
        return lockReason;
    }

    /**
     * @return the set of statically granted roles.
     */
    public Set<String> getStaticallyGrantedRoles() {
        // Built fresh on each call. StringTokenizer skips empty tokens between consecutive commas
        // and each token is trimmed, so ' admin,, user:300 ' yields {admin, user:300}. Blank or
        // null grantRoles gives an empty set.
        Set<String> roleSet = Sets.newHashSet();
        if (StringUtils.isNotEmpty(grantRoles)) {
            StringTokenizer stok = new StringTokenizer(grantRoles.trim(), ",");
            while (stok.hasMoreTokens()) {
                String nextToken = stok.nextToken();
                roleSet.add(nextToken.trim());
            }
        }
        return roleSet;
    }

    /**
     * The persister itself can set an upper limit for a set of roles in the properties.
     * See {@link #grantRoles}.
     * Roles that are in this set we may read from the DB, but we shall
     * certainly not write back to DB.
     *
     * @param user user to which to add the roles.
     */
    private void addStaticallyGrantedRoles(AuthUserBean user) {
        // Called only from getPersistentUserByName, so beans read inside write operations never
        // carry these roles.
        for (String role : getStaticallyGrantedRoles()) {
            user.addRole(Role.parseRole(role));
        }
    }

    /**
     * Computes the set of roles that shall be written to the DB.
     * Only roles that were on the DB before that were read from DB in the setUser() step
     * may be written back.
     *
     * @param rolesOnDbArray roles read from DB during setUser()
     * @param rolesInMemoryArray Roles in memory.
     * @return roles to write
     */
    @VisibleForTesting
    Set<String> computeRolesToWrite(String[] rolesOnDbArray, String[] rolesInMemoryArray) {
        // grantRoles implies statically granted roles; otherwise
        // no roles were granted statically and all roles are safe to write back
        Set<String> rolesFromPersister = getStaticallyGrantedRoles();
        // The set form drops duplicate role strings before any subtraction.
        Set<String> rolesInMemory = Sets.newHashSet(rolesInMemoryArray);

        if (rolesFromPersister.isEmpty()) {
            return rolesInMemory;
        }

        Set<String> rolesOnDb = Sets.newHashSet(rolesOnDbArray);

        // Roles granted statically but absent from the stored state. Example with grantRoles
        // 'admin,user:300': stored {admin} and in memory {admin, user:300, editor} give
        // rolesToRemove {user:300}, so rolesToWrite is {admin, editor}. admin survives because the
        // stored state already had it.
        Set<String> rolesToRemove = Sets.difference(rolesFromPersister, rolesOnDb);
        Set<String> rolesToWrite = Sets.difference(rolesInMemory, rolesToRemove);

        // Roles held in memory but dropped by the subtraction; they are logged only at debug
        // level.
        Set<String> removedRoles = Sets.difference(rolesInMemory, rolesToWrite);
        if (!removedRoles.isEmpty()) {
            LOG.debug("Not writing roles " + removedRoles + " to DB, because they have previously been granted by the persister.");
        }
        // Sets.difference returns unmodifiable live views backed by the input sets; the caller
        // only reads the result.
        return rolesToWrite;
    }

    // Writes version id, modification user and modification date with the given key, passing null
    // as the stored value to each helper. findDeleted true drops the deleted condition. deleteUser
    // needs that, because its row has just been flagged and no longer matches 'column = 0'.
    private void updateAuditColumns(Connection conn, String username, UserWithInternalData userWithInternalData,
            String userPrimaryKey, boolean findDeleted) throws PersisterException {
        updateLongValue(conn, userTableName, colVersionId, wherePartOfPreparedStatement(findDeleted), null, userWithInternalData.getNextVersionId(),
                "Updating version ID for user \"" + username + "\".", userPrimaryKey);

        updateStringValue(conn, userTableName, colRecordModificationUser, wherePartOfPreparedStatement(findDeleted), null, recordModificationUser,
                "Updating modification user for user \"" + username + "\".", false, userPrimaryKey);

        updateDatetimeValue(conn, userTableName, colRecordModificationDate, wherePartOfPreparedStatement(findDeleted), null, new Date(),
                "Updating modification date for user \"" + username + "\".", userPrimaryKey);
    }

    // Debug-only timing message; the caller handles the exception itself.
    private void reportException(PersistentUser persistentUser, long startTime) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Caught exception saving user " + persistentUser.getName() + " to DB after " + elapsedTimeInMsSince(startTime) + " ms.");
        }
    }

    // Skips the rollback when the connection was never opened or is already closed. A failing
    // rollback raises a PersisterException whose message names the original exception and whose
    // cause is the rollback error.
    private void rollbackAfterException(Connection conn, Exception e) throws PersisterException {
        try {
            if (conn != null && !conn.isClosed()) {
                conn.rollback();
            }
        } catch (SQLException se) {
            throw new PersisterException(
                    "Error while rolling back transaction because handling another exception (The original exception I tried to handle was: " + e.toString() + ")", se);
        }
    }

    // Example with table user_tbl, column username and colDeleted deleted: 'SELECT * FROM user_tbl
    // WHERE username = ? AND deleted = 0', followed by whatever appendWhereClause adds for
    // additionalWhereClause.
    private String createSearchPreparedStatementString(boolean findDeleted) {
        return "SELECT * FROM " + userTableName + wherePartOfPreparedStatement(findDeleted);
    }

    private String wherePartOfPreparedStatement() {
        return wherePartOfPreparedStatement(false);
    }

    // Builds ' WHERE column = ?', then the deleted condition, then additionalWhereClause.
    // createLookupQuery and the delete and undelete statements bind only index 1, so the appended
    // conditions must carry no '?' of their own.
    private String wherePartOfPreparedStatement(boolean findDeleted) {
        StringBuilder res = new StringBuilder(" WHERE ");
        appendUserWhereClause(res);
        appendIsDeletedClause(findDeleted, res);
        appendWhereClause(res, additionalWhereClause);
        return res.toString();
    }

    private void appendUserWhereClause(StringBuilder res) {
        res.append(colUserName).append(" = ?");
    }

    private void appendIsDeletedClause(boolean findDeleted, StringBuilder res) {
        // we want this condition to be always applied to the searches if "colDeleted" is set. However, if this code is
        // reached with "findDeleted" attribute set to "true", then we omit the condition (to not hide the deleted user
        // in case this call comes from getUser(x) if the user is already marked deleted).
        if (StringUtils.isNotBlank(colDeleted) && !findDeleted) {
            res.append(" AND ").append(colDeleted).append(" = 0");
        }
    }

    // Deleted condition first, then additionalIteratorWhereClause. It is called both on queries
    // that already have a WHERE (getMatchingUserIds) and on ones that have none (getAllUserIds,
    // countLicenseRelevantUsers).
    private void appendGlobalIteratorWhereClause(StringBuilder res) {
        appendColDeletedWhereClause(res);
        appendWhereClause(res, additionalIteratorWhereClause);
    }

    // Adds only the 'column = 0' test; appendAndOrWhere supplies what precedes it.
    private void appendColDeletedWhereClause(StringBuilder res) {
        if (StringUtils.isNotBlank(colDeleted)) {
            appendAndOrWhere(res);
            res.append(colDeleted).append(" = 0");
        }
    }

    /**
     * Ensure the current effective matching pattern contains all necessary parts, i.e. LIKE-pattern and placeholders.
     *
     * This is a fairly limited test, but it should prevent obvious errors.
     */
    public static void validateMatchingPatterns(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws ConfigurationException {
        // All four patterns must contain '%s' and '?', and the two non-exact ones must also pass
        // isLikeClause. The field names are passed as literal strings equal to the Java field
        // names.
        ensureIsValidPattern(config, env, context, "caseSensitiveExactMatching");
        ensureIsValidPattern(config, env, context, "caseSensitiveMatching");
        ensureIsLikePattern(config, env, context, "caseSensitiveMatching");
        ensureIsValidPattern(config, env, context, "caseInsensitiveExactMatching");
        ensureIsValidPattern(config, env, context, "caseInsensitiveMatching");
        ensureIsLikePattern(config, env, context, "caseInsensitiveMatching");
    }

    // Examples: 'LOWER( %s ) = LOWER ( ? )' passes, 'name = ?' fails for lacking '%s', and '%s =
    // :v' fails for lacking '?'.
    private static void ensureIsValidPattern(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, String field)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        String configuredPattern = StringPropertyValueReader.effectiveStringConfigValue(config, field, env, context);
        if (!configuredPattern.contains("%s") || !configuredPattern.contains("?"))
            throw new PropertyConstraintViolationException(field, config, env, context,
                    "The matching pattern must contain the variable for the column name (%s)"
                            + " and the question mark (?) for the search value");
    }

    // The decision rests entirely on DatabaseEscaping.isLikeClause.
    private static void ensureIsLikePattern(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, String field)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        String configuredPattern = StringPropertyValueReader.effectiveStringConfigValue(config, field, env, context);
        if (!DatabaseEscaping.isLikeClause(configuredPattern))
            throw new PropertyConstraintViolationException(field, config, env, context,
                    "The matching pattern must be a 'LIKE' clause to enable 'contains' matching.");
    }

    // Runs the checks in this order, and the first violation ends validation: roles source,
    // resolve query, default auth methods, then context data uniqueness through
    // DatabaseUserPersisterContextUniqueness.
    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv) throws ConfigurationException {

        checkRolesConfiguration(config, env, context);
        checkUsernameResolveQuery(config, env, context);
        checkDefaultAuthMethod(config, env, context);
        new DatabaseUserPersisterContextUniqueness(config, env, context).check();
    }

    // Rejects a default auth method whose column also appears in additionalInsertData with a
    // non-blank value. insertUser would then list that column once for the default and once for
    // the additional data. The next auth method gets the same check.
    private static void checkDefaultAuthMethod(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        // check for default value / static insert value
        String colAuthMethod = StringPropertyValueReader.effectiveStringConfigValue(config, "colAuthMethod", env,
                context);
        String colNextAuthMethod = StringPropertyValueReader.effectiveStringConfigValue(config, "colNextAuthMethod",
                env, context);

        // A default only counts when its column is configured too, because without the column
        // insertUser ignores the default.
        boolean checkDefaultAuthMethod =
                StringUtils.isNotBlank(StringPropertyValueReader.effectiveStringConfigValue(config,
                        "defaultAuthMethod", env, context))
                        && StringUtils.isNotBlank(colAuthMethod);
        boolean checkNextAuthMethod =
                StringUtils.isNotBlank(StringPropertyValueReader.effectiveStringConfigValue(config,
                        "defaultNextAuthMethod", env, context))
                        && StringUtils.isNotBlank(colNextAuthMethod);

        List<PluginConfiguration> additionalInsertDataValues = config
                .getPluginListPropertyConfigurationValue("additionalInsertData", env, context);
        if (additionalInsertDataValues != null) {
            for (PluginConfiguration aIDElemConfig : additionalInsertDataValues) {
                // Null list entries are skipped.
                if (aIDElemConfig == null) {
                    continue;
                }
                String column = aIDElemConfig.getSimplePropertyConfigurationValue("column", env, context);
                String value = aIDElemConfig.getSimplePropertyConfigurationValue("value", env, context);
                // Column names are compared with exact, case-sensitive equals.
                if (checkDefaultAuthMethod && colAuthMethod.equals(column) && StringUtils.isNotBlank(value)) {
                    throw new PropertyConstraintViolationException("additionalInsertData", config, env,
                            context,
                            "The default authentication method (used when inserting new users) is defined in"
                                    + " property \"Default Auth Method\" AND as \"Additional Insert Data\""
                                    + " element. " + "This is not valid and would lead to invalid insert"
                                    + " statements. It is recommended to only use the property \"Default Auth"
                                    + " Method\".");
                }
                if (checkNextAuthMethod && colNextAuthMethod.equals(column) && StringUtils.isNotBlank(value)) {
                    throw new PropertyConstraintViolationException("additionalInsertData", config, env,
                            context,
                            "The default next authentication method (used when inserting new users) is"
                                    + " defined in property \"Default Next Auth Method\" AND as \"Additional"
                                    + " Insert Data\" element. This is not valid and would lead to invalid"
                                    + " insert statements. It is recommended to only use the property"
                                    + " \"Default Next Auth Method\".");
                }
            }
        }
    }

    // Accepts a blank query or one with exactly one '?'. Example: 'SELECT id FROM u WHERE name =
    // ?' passes, while a query with no '?' or with two fails with the same message.
    private static void checkUsernameResolveQuery(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyTypeMismatchException, ConfigurationException {
        // check for username-resolve-query
        String userNameResolveQueryString = config.getSimplePropertyConfigurationValue("userNameResolveQuery", env,
                context);
        if (StringUtils.isNotBlank(userNameResolveQueryString)) {
            // check for structure of username-resolve-query

            int firstQPs = userNameResolveQueryString.indexOf('?');
            if (firstQPs == -1) {
                throw new PropertyConfigurationException(config, env, context,
                        "The username-resolve-query must contain exactly one question mark.",
                        new String[]{"userNameResolveQuery"});
            } else {
                // Searching from firstQPs + 1 finds any second mark; 'WHERE a = ? AND b = ?' fails
                // here.
                int secondQPos = userNameResolveQueryString.indexOf('?', firstQPs + 1);
                if (secondQPos != -1) {
                    throw new PropertyConfigurationException(config, env, context,
                            "The username-resolve-query must contain exactly one question mark.",
                            new String[]{"userNameResolveQuery"});
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Using the following query to resolve the username to a primary key for the user table: "
                        + "\"" + userNameResolveQueryString + "\"");
            }
        }
    }

    // Passes when both are blank or only one is set; throws, naming both properties, when both are
    // non-blank.
    private static void checkRolesConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyTypeMismatchException, ConfigurationException {
        // check that colRoleString and rolesQuery are not both set
        String colRoleString = config.getSimplePropertyConfigurationValue("colRoleString", env, context);
        String rolesQuery = config.getSimplePropertyConfigurationValue("rolesQuery", env, context);
        if (StringUtils.isNotBlank(colRoleString) && StringUtils.isNotBlank(rolesQuery)) {
            throw new PropertyConfigurationException(config, env, context,
                    "Both configuration settings \"colRoleString\" and \"rolesQuery\" are set,"
                            + " but only one can be used at a time. ",
                    new String[]{"colRoleString", "rolesQuery"});
        }
    }

    /**
     * Performs preprocessing on the configuration parameters.
     *
     * @throws InitializeException
     *             if a configured query cannot be parsed
     */
    @AfterConfigActivation
    void preprocessConfiguration() throws InitializeException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Blank text gives an empty list rather than null, so the later isEmpty checks need no
        // null test.
        if (StringUtils.isBlank(colOtherCredentialsDeliveryTimestamps)) {
            colOtherCredentialsDeliveryTimestampList = new ArrayList<>();
        } else {
            colOtherCredentialsDeliveryTimestampList = Splitter.on(',').trimResults()
                    .splitToList(colOtherCredentialsDeliveryTimestamps);
        }

        // preprocess search condition query property
        SearchConditionQuery searchConditionPreparedQueryLocal = null;
        // A non-null query is parsed even when empty. A ParseException becomes an
        // InitializeException that quotes the query.
        if (searchConditionQuery != null) {
            try {
                String[] tokens = parseSqlQueryWithReferences(searchConditionQuery);

                if (tokens.length > 0) {
                    // Example: tokens ['SELECT p.valid FROM PERSON p WHERE p.person_no = ',
                    // 'person_no', ''] give the text '... p.person_no = ?' and variable names
                    // ['person_no'], since (3 - 1) / 2 = 1.
                    StringBuilder queryString = new StringBuilder(tokens[0]);

                    // Indices 2, 4 and so on hold the text that follows each variable, so a '?'
                    // goes in front of each of them.
                    for (int index = 2; index < tokens.length; index += 2) {
                        queryString.append('?').append(tokens[index]);
                    }

                    searchConditionPreparedQueryLocal = new SearchConditionQuery(queryString.toString());

                    // Names of the used variables
                    String[] varNames = new String[(tokens.length - 1) / 2];
                    // Names sit at indices 1, 3 and so on, in the same order as the '?' marks.
                    for (int i = 0; i < varNames.length; i++) {
                        varNames[i] = tokens[1 + i * 2];
                    }

                    searchConditionPreparedQueryLocal.setVariableNames(varNames);
                }
            } catch (ParseException e) {
                throw new InitializeException("Cannot parse search condition query specified by configuration"
                        + " property \"searchConditionQuery\": \"" + searchConditionQuery + "\"", e);
            }
        }
        // Assigned only after parsing finished without an exception.
        searchConditionPreparedQuery = searchConditionPreparedQueryLocal;

        // preprocess context data queries
        Map<String, String> contextDataPreparedQueriesLocal = new HashMap<>();
        Map<String, String[]> contextDataQueryVariableNamesLocal = new HashMap<>();

        for (AdditionalContextData cdElem : additionalContextData) {
            // A blank query stores null in both maps under that name; addAdditionalContextData
            // then skips it.
            if (StringUtils.isBlank(cdElem.getQuery())) {
                contextDataPreparedQueriesLocal.put(cdElem.getName(), null);
                contextDataQueryVariableNamesLocal.put(cdElem.getName(), null);
            } else {
                String query = cdElem.getQuery();
                // A query wrapped in double quotes loses its first and last character, so the
                // quoted text "SELECT 1" becomes SELECT 1.
                if (cdElem.getQuery().startsWith("\"") && cdElem.getQuery().endsWith("\"")) {
                    query = query.substring(1, query.length() - 1);
                }
                try {
                    String[] tokens = parseSqlQueryWithReferences(query);

                    // Same alternating split as for the search condition: text at even indices,
                    // variable names at odd ones.
                    StringBuilder preparedQuery = new StringBuilder(tokens[0]);

                    for (int index = 2; index < tokens.length; index += 2) {
                        preparedQuery.append('?').append(tokens[index]);
                    }

                    String[] vars = new String[(tokens.length - 1) / 2];

                    for (int i = 0; i < vars.length; i++) {
                        vars[i] = tokens[1 + i * 2];
                    }

                    // Entries for all names are collected in local maps and published together
                    // after the loop.
                    contextDataPreparedQueriesLocal.put(cdElem.getName(), preparedQuery.toString());
                    contextDataQueryVariableNamesLocal.put(cdElem.getName(), vars);
                } catch (ParseException e) {
                    throw new InitializeException("Cannot parse additional context data query \"" + cdElem.getName()
                            + "\": \"" + query + "\"", e);
                }
            }
        }
        contextDataPreparedQueries = contextDataPreparedQueriesLocal;
        contextDataQueryVariableNames = contextDataQueryVariableNamesLocal;

        // create event bus and register event listeners
        userChangeEventBus = new EventBus();
        // Guava's EventBus, as created here, calls subscriber methods on the posting thread, so
        // postVetoableEvent can read a veto as soon as post returns.
        for (UserChangeEventListener listener : userChangeEventListeners) {
            userChangeEventBus.register(listener);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Preprocessed configuration in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
        }
    }

  // Uses a plain Statement, because nothing is bound. The SQL is either iteratorQuery as written,
  // or 'SELECT colUserName FROM table' plus the deleted and iterator conditions; ORDER BY follows
  // in both cases. The inner catch wraps everything from building to reading, and the outer catch
  // handles a SQLException from getConnection, setReadOnly or close.
  @Override
  @SuppressFBWarnings( "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE" )
  @SuppressWarnings( "squid:S2077" )
  public List<String> getAllUserIds(Optional<SortOrder> sortOrder) //
    throws PersisterException {
    try (Connection conn = sqlDataSource.getConnection()) {
      conn.setReadOnly(true);
      // 1000 is only the initial capacity; the list grows with the result.
      List<String> res = new ArrayList<>(1000);
      long startTime = System.currentTimeMillis();
      @SuppressWarnings( "squid:S1854" )
      // assignment is needed for catch block to avoid "null"
      String exceptionMessage = "";
      try {
        StringBuilder sb;
        // A configured iteratorQuery is used exactly as written, without the deleted or iterator
        // conditions.
        if (StringUtils.isNotBlank(iteratorQuery)) {
          sb = new StringBuilder(iteratorQuery);
        } else {
          sb = new StringBuilder();
          sb.append("SELECT ");
          sb.append(colUserName);
          sb.append(" FROM ");
          sb.append(userTableName);
          appendGlobalIteratorWhereClause(sb);
        }
        // ORDER BY is appended in both cases, after any WHERE part.
        appendOrderByClause(sortOrder, sb);
        String searchSql = sb.toString();
        exceptionMessage = "listing users with SQL statement \"" + searchSql + "\"";
        try (Statement st = conn.createStatement()) {
          try (ResultSet rs = st.executeQuery(searchSql)) {
            while (rs.next()) {
              // Overwritten on every row, so a failure while reading names reports the column
              // rather than the SQL.
              exceptionMessage = "reading user name from column \"" + colUserName + "\"";
              // Reads the first column of whatever the query selects: colUserName, or the first
              // column of iteratorQuery.
              String userName = rs.getString(1);
              res.add(userName);
            }

            if (LOG.isDebugEnabled()) {
              LOG.debug("Listing all user UIDs took " + elapsedTimeInMsSince(startTime) + " ms");
            }
            return res;
          }
        }
      } catch (Exception e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Caught exception listing user uids after " + elapsedTimeInMsSince(startTime) + " ms");
        }

        // The message carries the last step recorded in exceptionMessage together with the
        // driver's message.
        throw new PersisterException("Error while listing users with (" + exceptionMessage + "): " + e.getMessage(), e);
      }
    } catch (SQLException e) {
      throw new PersisterException("Error while getting or closing database connection.", e);
    }
  }

  // Convenience form: CONTAINS matching without the user id column.
  @Override
  public List<String> getMatchingUserIds(String[] contextDataCols, String value, Optional<SortOrder> sortOrder)
      throws PersisterException {
    return getMatchingUserIds(contextDataCols, value, SearchStrategy.CONTAINS, false, sortOrder);
  }

  // Lists ids whose mapped columns match the value, OR-combined, on a read-only connection.
  // Context data names are mapped to columns; additional context data names are dropped. If no
  // column remains and includeUserId is false, the SQL gets no match group and lists every user
  // that passes the other filters.
  @Override
  @SuppressFBWarnings( { "REC_CATCH_EXCEPTION", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING" } )
  public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy,
      boolean includeUserId, Optional<SortOrder> sortOrder) throws PersisterException {
    // An empty value, or no columns without includeUserId, falls back to listing every user.
    if ((ArrayUtils.isEmpty(contextDataCols) && !includeUserId) //
        || StringUtils.isEmpty(value)) {
      return getAllUserIds(sortOrder);
    }
    List<String> searchableDatabaseCols = mapContextDataNamesToDatabaseFields(
        getContextDataColsWithOnlySearchableCols(contextDataCols));
    // The user id column is added at most once, even when a context data name already maps to it.
    if (includeUserId && !searchableDatabaseCols.contains(colUserName)) {
      searchableDatabaseCols.add(colUserName);
    }
    List<String> res = new ArrayList<>(1000);
    long startTime = System.currentTimeMillis();
    @SuppressWarnings( "squid:S1854" )
    // assignment is needed for catch block to avoid "null"
    String exceptionMessage = "preparing statement";
    try {
      String searchSql;
      // The iteratorQuery branch compares with LIKE whatever the strategy; appendAndOrWhere joins
      // the group to whatever the query already contains.
      if (StringUtils.isNotBlank(iteratorQuery)) {
        StringBuilder sb = new StringBuilder(iteratorQuery);
        // must add own where clause for context data cols
        if (!searchableDatabaseCols.isEmpty()) {
          appendAndOrWhere(sb);
          sb.append('(');
          for (int i = 0; i < searchableDatabaseCols.size(); i++) {
            sb.append(searchableDatabaseCols.get(i));
            // addEscapeStatementIfNeeded decides from the value whether escape syntax follows the
            // LIKE.
            sb.append(escaping().addEscapeStatementIfNeeded(" LIKE ? ", value));
            if (i + 1 < searchableDatabaseCols.size()) {
              sb.append(" OR ");
            }
          }
          sb.append(')');
        }
        appendOrderByClause(sortOrder, sb);
        searchSql = sb.toString();
      } else {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(colUserName);
        sb.append(" FROM ");
        sb.append(userTableName);
        boolean haveWhereclause = false;
        // CONTAINS uses LIKE; every other strategy uses an equality test.
        String matchClause = ((strategy == SearchStrategy.CONTAINS)
            ? escaping().addEscapeStatementIfNeeded(" LIKE ? ", value) : " = ? ");
        // Example: columns [mail, username] and CONTAINS give 'SELECT username FROM user_tbl WHERE
        // (mail LIKE ? OR username LIKE ? )', plus any escape syntax, then the deleted and
        // iterator conditions.
        if (!searchableDatabaseCols.isEmpty()) {
          for (String contextDataCol : searchableDatabaseCols) {
            if (!haveWhereclause) {
              sb.append(" WHERE (");
              haveWhereclause = true;
            } else {
              sb.append(" OR ");
            }
            sb.append(contextDataCol);
            sb.append(matchClause);
          }
          sb.append(')');
        }
        // Called after the closing parenthesis, so the OR group stays bracketed before the deleted
        // and iterator conditions are joined.
        appendGlobalIteratorWhereClause(sb);
        appendOrderByClause(sortOrder, sb);
        searchSql = sb.toString();
      }
      exceptionMessage = "listing users with SQL statement \"" + searchSql + "\"";

      try (Connection conn = sqlDataSource.getConnection()) {
        conn.setReadOnly(true);
        try (PreparedStatement ps = conn.prepareStatement(searchSql)) {
          // One bind per searchable column, in the order they appear in the SQL. The conditions
          // and ORDER BY appended by the helpers must therefore carry no '?'.
          for (int i = 0; i < searchableDatabaseCols.size(); i++) {
            if (SearchStrategy.EXACT == strategy) {
              ps.setString(i + 1, value);
            } else {
              // EXACT binds the raw value. Every other strategy binds '%' + the value after
              // escapeWildcards + '%', so 'bob' becomes '%bob%'.
              ps.setString(i + 1, "%" + escaping().escapeWildcards(value) + "%");
            }
          }

          try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
              exceptionMessage = "reading user name from column \"" + colUserName + "\"";
              String userName = rs.getString(1);
              res.add(userName);
            }

            if (LOG.isDebugEnabled()) {
              LOG.debug("Listing user UIDs took " + elapsedTimeInMsSince(startTime) + " ms.  Found " + res.size()
                  + " matching users.");
            }
            return res;
          }
        }
      }
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught exception listing user uids after " + elapsedTimeInMsSince(startTime) + " ms");
      }

      // Any failure, including one from opening the connection, is wrapped with the last recorded
      // step.
      throw new PersisterException("Error while " + exceptionMessage + ": " + e.getMessage(), e);
    }
  }

  // A name not found among contextDataColumns is logged and used unchanged as a column name.
  private List<String> mapContextDataNamesToDatabaseFields(List<String> searchableContextDataCols) {
    return searchableContextDataCols.stream().map(ctxDataName -> {
      Optional<String> dbField = mapContextDataFieldToDbField(ctxDataName);

      if (dbField.isEmpty()) {
        LOG.warn(LogTypes.DATABASE_ACCESS,
            "Searching for context data field " + LogUtil.quote(ctxDataName)
                + " which is not in the list of context data.");
      }

      return dbField.orElse(ctxDataName);
    }).collect(Collectors.toList());
  }

  // The first mapping with an equal context data name wins.
  private Optional<String> mapContextDataFieldToDbField(String contextDataField) {
    return contextDataColumns.stream() //
        .filter(f -> f.getContextDataName().equals(contextDataField)) //
        .map(ContextDataItemConfig::getDatabaseColumnName) //
        .findFirst();
  }

  // Additional context data names are removed because they are not user-table columns.
  // List.remove(Object) drops only the first occurrence, so a name given twice keeps one copy.
  private List<String> getContextDataColsWithOnlySearchableCols(String[] contextDataCols) {
    if (ArrayUtils.isEmpty(contextDataCols)) {
      return new ArrayList<>();
    }
    List<String> searchableContextDataCols = Lists.newArrayList(contextDataCols);
    for (AdditionalContextData contextData : additionalContextData) {
      searchableContextDataCols.remove(contextData.getName());
    }
    return searchableContextDataCols;
  }

  // Renames a user in one transaction. The old name must exist and be unique and the new name must
  // not exist. The name column is rewritten, the audit columns are updated under the new name's
  // key, and the change is committed, audit-logged and announced with AfterUsernameChangeEvent.
  // NotFound and NotUnique are rethrown after rollback; other exceptions are wrapped in
  // PersisterException.
  @Override
  public void changeUsername(String oldUsername, String newUsername) //
    throws NotFoundException, NotUniqueException, PersisterException {

    Objects.requireNonNull(oldUsername, "oldUsername null");
    Objects.requireNonNull(newUsername, "newUsername null");

    // Posted before the equality check, so listeners also see a rename to the same name; a veto
    // aborts before any connection is opened.
    postVetoableEvent(new BeforeUsernameChangeEvent(oldUsername, newUsername));

    long startTime = System.currentTimeMillis();

    // Equal names return without touching the database and without an AfterUsernameChangeEvent.
    if (oldUsername.equals(newUsername)) {
      LOG.debug("old and new username are equal, no change needed: \"" + oldUsername + "\"");
      return;
    }

    Connection conn = null;
    AuthUserBean userOnDb;
    AuthUserBean userInMemory;

    try {
      conn = sqlDataSource.getConnection();
      conn.setReadOnly(false);
      conn.setAutoCommit(false);

      // The old name must exist and be unique; otherwise NotFound or NotUnique reaches the handler
      // below.
      UserWithInternalData userWithInternalData = getPersistentUserByNameInternal(conn, oldUsername, false);
      userOnDb = userWithInternalData.getUser();

      // check whether we can find newUsername
      try {
        // Finding the new name means it is taken. The NotUniqueException thrown next goes to the
        // outer handler, which rolls back and rethrows; NotFoundException is the expected outcome
        // and is swallowed.
        getPersistentUserByNameInternal(conn, newUsername, false);
        throw new NotUniqueException("User \"" + newUsername + "\" already exists.");
      } catch (NotFoundException e) { // NOSONAR OK - it's the expected outcome of this method
      }

      // create the new in-memory user.
      userInMemory = AuthUserBeanImpl.clone(userOnDb);

      // resolve optional primary key for oldUsername
      String userPrimaryKey = lookupUsernameByCustomQuery(conn, oldUsername, userNameResolveQuery);

      // update
      userInMemory.setName(newUsername);
      // Rewrites the name column, matching the row by the key resolved for the old name.
      updateStringValue(conn, userTableName, colUserName, wherePartOfPreparedStatement(), userOnDb.getName(),
          userInMemory.getName(),
          "Changing username for user \"" + oldUsername + "\" to \"" + newUsername + "\".", false, userPrimaryKey);

      // resolve optional primary key for newUsername
      String newUserPrimaryKey = lookupUsernameByCustomQuery(conn, newUsername, userNameResolveQuery);

      // Audit columns are written with the key resolved for the new name, because the row no
      // longer matches the old one. The resolution runs on the same connection, so it sees the
      // uncommitted rename.
      updateAuditColumns(conn, newUsername, userWithInternalData, newUserPrimaryKey, false);
      conn.commit();
      // Written to the audit log only after the commit.
      AuditLogger.log(DatabaseUserPersister.class, "username of user " + oldUsername + " has been changed to " //
        + newUsername);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Committed updates for user " + userOnDb);
        LOG.debug("Committing user " + oldUsername + " and new username " + newUsername + " to DB took "
            + elapsedTimeInMsSince(startTime) + " ms");
      }
    } catch (NotFoundException | NotUniqueException e) {
      reportExceptionDuringUsernameChange(oldUsername, newUsername, startTime);
      rollbackAfterException(conn, e);
      // we need to rethrow the exceptions because they are relevant for the caller
      // (getting in here is an expected outcome - it's not a problem to be solved by the Persister)
      throw e; // NOSONAR
    } catch (Exception e) {
      reportExceptionDuringUsernameChange(oldUsername, newUsername, startTime);
      rollbackAfterException(conn, e);
      throw new PersisterException("Error while updating user with name " //
        + LogUtil.logSafeQuote(oldUsername) + " and new username " + LogUtil.logSafeQuote(newUsername) + ": " //
        + e.getMessage(), e);
    } finally {
      closeConnectionIgnoringExceptions(conn);
    }

    // Reached only after a successful commit; carries the stored bean and its clone with the new
    // name.
    userChangeEventBus.post(new AfterUsernameChangeEvent(userOnDb, userInMemory));
  }

  private void reportExceptionDuringUsernameChange(String oldUsername, String newUsername, long startTime) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Caught exception saving user with old username" + LogUtil.logSafeQuote(oldUsername) //
        + " and new username " + LogUtil.logSafeQuote(newUsername) + " to DB after " //
        + elapsedTimeInMsSince(startTime) + " ms.");
    }
  }

  // Accepts null. A SQLException on close is logged at debug and dropped, so it cannot replace an
  // exception already in flight.
  private void closeConnectionIgnoringExceptions(Connection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException e) {
        // ignore, but log for diagnosing
        LOG.debug("Error closing connection " + conn + ": " + e.getMessage() + " - ignoring.");
      }
    }
  }

  // Removes a user in one transaction: a real DELETE when colDeleted is blank, otherwise setting
  // the deleted flag and updating the audit columns. The user must exist and be unique.
  // AfterDeleteUserEvent is posted only after a successful commit.
  @SuppressWarnings( "squid:S2077" )
  @SuppressFBWarnings( "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING" )
  @Override
  public void deleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
    // Posted before the null check, so listeners can receive a null name; a veto aborts before a
    // connection is opened.
    postVetoableEvent(new BeforeDeleteUserEvent(username));

    long startTime = System.currentTimeMillis();
    Objects.requireNonNull(username, "username null");
    @SuppressWarnings( "squid:S1854" )
    // assignment is needed for catch block to avoid "null"
    String exceptionMessage = "";

    Connection conn = null;
    AuthUserBean userOnDb;
    try {
      conn = sqlDataSource.getConnection();
      conn.setReadOnly(false);
      conn.setAutoCommit(false);

      // Fails with NotFound for a user already flagged as deleted, because this lookup keeps the
      // deleted condition.
      UserWithInternalData userWithInternalData = getPersistentUserByNameInternal(conn, username, false);
      userOnDb = userWithInternalData.getUser();
      if (LOG.isDebugEnabled()) {
        LOG.debug("deleting user on db: user on db is " + userOnDb.toString());
      }

      // resolve optional primary key for username
      String userPrimaryKey = lookupUsernameByCustomQuery(conn, username, userNameResolveQuery);

      // Hard delete: only the name and additionalWhereClause restrict the DELETE, since no deleted
      // column exists in this branch.
      if (StringUtils.isBlank(colDeleted)) {
        // actually delete the user
        StringBuilder preparedStatementSql = new StringBuilder("DELETE FROM ");
        preparedStatementSql.append(userTableName);
        preparedStatementSql.append(" WHERE ");
        preparedStatementSql.append(colUserName);
        preparedStatementSql.append(" = ?");
        // additionalWhereClause also applies here, so a row outside that filter is not deleted.
        appendWhereClause(preparedStatementSql, additionalWhereClause);
        exceptionMessage = "deleting user with username \"" + username + "\" (SQL statement was \"" + //
          preparedStatementSql + "\")";
        try (PreparedStatement st = conn.prepareStatement(preparedStatementSql.toString())) {
          // The one '?' gets the resolved key.
          st.setString(1, userPrimaryKey);
          st.executeUpdate();
        }
      } else {
        // mark the user as deleted
        exceptionMessage = "setting deleted flag for user with username \"" + username + "\".";
        // Uses the normal WHERE part, which still requires 'column = 0'; the lookup above has
        // already excluded flagged rows.
        updateIntValue(conn, userTableName, colDeleted,
            wherePartOfPreparedStatement(),
            0, 1, "Setting deleted flag for user \"" + username + "\".", userPrimaryKey);
        // findDeleted true drops the deleted condition, because the row now holds 1 and would not
        // match 'column = 0'.
        updateAuditColumns(conn, username, userWithInternalData, userPrimaryKey, true);
      }
      conn.commit();

      if (LOG.isDebugEnabled()) {
        LOG.debug("Committed deletion of user " + username);
        LOG.debug("Deleting user " + username + " to DB took " + elapsedTimeInMsSince(startTime) + " ms");
      }
    } catch (NotFoundException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught exception deleting user " + LogUtil.logSafeQuote(username) //
          + " to DB after " + elapsedTimeInMsSince(startTime) + " ms.");
      }
      try {
        // roll back in case a transaction was acquired
        if (!conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException se) {
        throw new PersisterException("Error while rolling back transaction because handling another exception (" //
            + "The original exception I tried to handle was: " + e + ")",
            se);
      }
      throw e; // NOSONAR expected
    } catch (NotUniqueException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught exception deleting user " + LogUtil.logSafeQuote(username) //
          + " to DB after " + elapsedTimeInMsSince(startTime) + " ms.");
      }
      // Rethrown after rollback; the caller decides what an ambiguous name means.
      rollbackAfterException(conn, e);
      throw e; // NOSONAR expected
    } catch (SQLException e) {

      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught exception deleting user " + LogUtil.logSafeQuote(username) //
          + " to DB after " + elapsedTimeInMsSince(startTime) + " ms.");
      }
      try {
        if (conn != null && !conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException se) {
        throw new PersisterException("Error while rolling back transaction because handling another exception (" //
            + "The original exception I tried to handle was: " + e + ")",
            se);
      }
      // Other exception types raised by the helpers are not caught here; the finally block still
      // closes the connection.
      throw new PersisterException("Error while deleting user with name " //
        + LogUtil.logSafeQuote(username) + " (" //
        + exceptionMessage + "): " + e.getMessage(), e);
    } finally {
      closeConnectionIgnoringExceptions(conn);
    }

    // Reached only after a successful commit.
    userChangeEventBus.post(new AfterDeleteUserEvent(userOnDb));
  }

  // Clears the deleted flag of a user marked as deleted. Returns true after a committed undelete.
  // Returns false when colDeleted is blank, the user is not flagged or the user does not exist.
  // NotUnique is rethrown after rollback, and a SQLException is wrapped. No events are posted.
  @Override
  @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
  public boolean undeleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {

    // Without a configured deleted-flag column, users cannot be undeleted
    if (StringUtils.isBlank(colDeleted)) {
      // Checked before the null check on username, so a null name also returns false here.
      return false;
    }

    long startTime = System.currentTimeMillis();
    Objects.requireNonNull(username, "username null");

    String exceptionMessage = "";
    Connection conn = null;
    try {
      conn = sqlDataSource.getConnection();
      conn.setReadOnly(false);
      conn.setAutoCommit(false);

      // findDeleted true, so a flagged row can be found at all.
      UserWithInternalData userWithInternalData = getPersistentUserByNameInternal(conn, username, true);
      // An existing but unflagged user is left untouched; the connection is closed in finally.
      if (!userWithInternalData.isMarkedDeleted()) {
        return false;
      }

      AuthUserBean userOnDb = userWithInternalData.getUser();
      if (LOG.isDebugEnabled()) {
        LOG.debug("undeleting user on db: user on db is " + userOnDb.toString());
      }

      // resolve the primary key of the user by applying the configured query
      String userPrimaryKey = lookupUsernameByCustomQuery(conn, username, this.userNameResolveQuery);

      // Example: 'UPDATE user_tbl SET deleted = 0 WHERE username = ?' followed by
      // additionalWhereClause; only index 1 is bound.
      StringBuilder preparedStatementSql = new StringBuilder("UPDATE " + this.userTableName + " SET " + this.colDeleted
          + " = 0 WHERE " + this.colUserName + " = ?");
      appendWhereClause(preparedStatementSql, additionalWhereClause);

      exceptionMessage = "undeleting user with username " +
          LogUtil.logSafeQuote(username) + " (SQL statement was \"" + preparedStatementSql + "\")";
      try (PreparedStatement st = conn.prepareStatement(preparedStatementSql.toString())) {
        st.setString(1, userPrimaryKey);
        st.executeUpdate();
      }

      // findDeleted false works here because the row now holds 0 and matches the deleted condition
      // again.
      updateAuditColumns(conn, username, userWithInternalData, userPrimaryKey, false);

      conn.commit();

      if (LOG.isDebugEnabled()) {
        LOG.debug("Committed undeletion of user " + username);
        LOG.debug("Undeleting user " + username + " to DB took " + elapsedTimeInMsSince(startTime) + " ms");
      }
      return true;
    } catch (final NotFoundException e) {
      try {
        if (!conn.isClosed()) {
          conn.rollback();
        }
      } catch (final SQLException se) {
        throw new PersisterException("Error while rolling back transaction because handling another exception (The original exception I tried to handle was: "
            + e + ")", se);
      }
      // A missing user becomes false after rollback instead of an exception.
      return false;
    } catch (final NotUniqueException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Caught exception undeleting user " + LogUtil.logSafeQuote(username) + " in DB after " + elapsedTimeInMsSince(startTime) + " ms.");
      }
      rollbackAfterException(conn, e);
      throw e;
    } catch (final SQLException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught exception deleting user " + LogUtil.logSafeQuote(username) + " to DB after "
            + elapsedTimeInMsSince(startTime) + " ms.");
      }

      try {
        if (conn != null && !conn.isClosed()) {
          conn.rollback();
        }
      } catch (final SQLException se) {
        throw new PersisterException("Error while rolling back transaction because handling another exception (The original exception I tried to handle was: "
            + e + ")", se);
      }
      throw new PersisterException("Error while undeleting user with name " + LogUtil.logSafeQuote(username) + " (" + exceptionMessage + "): " + e.getMessage(), e);
    } finally {
      closeConnectionIgnoringExceptions(conn);
    }
  }


    // Inserts one new user with a single INSERT whose column list depends on the configured
    // columns and on which bean values are present. It refuses when a resolve query is configured,
    // the user is null or of the wrong type, or the name already exists. A unique-constraint error
    // from the database also becomes NotUniqueException. AfterInsertUserEvent follows a successful
    // commit.
    @Override
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    public void insertUser(PersistentUser persistentUser)
            throws NotUniqueException, PersisterException {
        // Checked before any other argument check, so a configured resolve query rejects even a
        // null user with PersisterException.
        if (StringUtils.isNotBlank(userNameResolveQuery)) {
            throw new PersisterException(
                    "Insertion of users is not possible because username is not the primary key. The plugin knows this because the configuration property \"User Name Resolve Query\" has a non-empty value: \""
                            + userNameResolveQuery + "\"");
        }

        if (persistentUser == null) {
            throw new IllegalArgumentException("persistent user null");
        }

        if (!(persistentUser instanceof PersistentUserWithPassword)) {
            throw new PersisterException("This persister expects persistent users to be of type (or a subtype) "
                    + PersistentUserWithPassword.class.getName());
        }

        // This bean is what gets inserted and what both insert events carry; the auth method
        // defaults below are written into it.
        AuthUserBean user = AuthUserBeanImpl.convert(persistentUser);
        postVetoableEvent(new BeforeInsertUserEvent(user));

        long startTime = System.currentTimeMillis();

        String sqlStatement = "";
        String name = user.getName();

        Connection conn = null;
        try {
            conn = sqlDataSource.getConnection();
            conn.setReadOnly(false);
            conn.setAutoCommit(false);

            // The lookup must end in NotFoundException for the insert to proceed; a found user
            // throws NotUniqueException, which the outer handler rolls back and rethrows.
            try { //check, if a user with this name already exists
                getPersistentUserByNameInternal(conn, name, false);
                throw new NotUniqueException("User \"" + name + "\" already exists.");
            } catch (NotFoundException nfe) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("inserting user into db: " + user);
                }

                // 50 is only the initial capacity of the builder.
                StringBuilder sqlString = new StringBuilder(50);
                sqlString.append("INSERT INTO ").append(userTableName).append(" (");

                // Counts bind placeholders only; additionalInsertData values are literal SQL and
                // are not counted.
                int numberOfParameters = 0;

                // The name is always column 1 and bind position 1, so numberOfParameters is at
                // least 1.
                sqlString.append(colUserName);
                numberOfParameters++;

                // Every condition in this column list is repeated verbatim in the binding block
                // below; adding, removing or reordering a column in one place without the other
                // shifts every later bind position.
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
                // Validity dates are included only when the name is not blank and the bean has a
                // value; otherwise the database supplies the value.
                if (StringUtils.isNotBlank(colUserNotValidBefore) && user.getValidFrom() != null) {
                    sqlString.append(',').append(colUserNotValidBefore);
                    numberOfParameters++;
                }
                if (StringUtils.isNotBlank(colUserNotValidAfter) && user.getValidTo() != null) {
                    sqlString.append(',').append(colUserNotValidAfter);
                    numberOfParameters++;
                }
                // A new row is stored as not deleted.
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
                // Adds every configured delivery column once the bean has at least one date, in
                // the order of colOtherCredentialsDeliveryTimestampList.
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
                // Audit columns use isNotBlank rather than a null test.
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

                // Only mappings whose context data value is non-null get a column; the list
                // records them so the binding loop visits the same mappings in the same order.
                List<ContextDataItemConfig> contextDataWithValues = new ArrayList<>(contextDataColumns.size());
                for (ContextDataItemConfig contextDataMapping : contextDataColumns) {
                    if (user.getContextData().get(contextDataMapping.getContextDataName()) != null) {
                        contextDataWithValues.add(contextDataMapping);
                        sqlString.append(',').append(contextDataMapping.getDatabaseColumnName());
                        numberOfParameters++;
                    }
                }

                // Extra columns come after all bound ones, matching the values appended after the
                // placeholders.
                for (DatabaseField additional : additionalInsertData) {
                    sqlString.append(',').append(additional.getColumn());
                }
                sqlString.append(") VALUES (");
                // Example: three bound columns give '?,?,?'.
                sqlString.append(StringUtils.repeat("?", ",", numberOfParameters));
                // Values are pasted as SQL text, so a string value needs its own quotes. Example:
                // column created_by with value 'sys' in quotes gives '... VALUES (?,?,?,'sys')'.
                for (DatabaseField additional : additionalInsertData) {
                    sqlString.append(',').append(additional.getValue());
                }
                sqlString.append(')');

                // Kept for the error message in the SQLException handler.
                sqlStatement = "Insert SQL statement was \"" + sqlString + "\"";

                // Positions are assigned with pos++ in exactly the order the columns were appended
                // above.
                try (PreparedStatement st = conn.prepareStatement(sqlString.toString())) {
                    int pos = 1;
                    // Position 1 is always the user name.
                    st.setString(pos++, user.getName());
                    if (colRoleString != null && user.getRoles() != null && !user.getRoles().isEmpty()) {
                        st.setString(pos++, String.join(",",
                                user.getRoles().stream().map(Role::formatRole).toList()));
                    }
                    if (colAuthMethod != null) {
                        // The default is written into the bean before binding, so a null auth
                        // method never reaches the statement when a default is configured.
                        if (user.getAuthMethod() == null) {
                            user.setAuthMethod(defaultAuthMethod);
                        }
                        st.setString(pos++, user.getAuthMethod());
                    }
                    if (colNextAuthMethod != null) {
                        if (user.getNextAuthMethod() == null) {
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
                        BooleanPersistencyHelper.setBoolean(st, pos++, !user.getInvalidFlag());
                    }
                    if (StringUtils.isNotBlank(colUserNotValidBefore) && user.getValidFrom() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getValidFrom()));
                    }
                    if (StringUtils.isNotBlank(colUserNotValidAfter) && user.getValidTo() != null) {
                        st.setTimestamp(pos++, dateToSqlTimestamp(user.getValidTo()));
                    }
                    if (colDeleted != null) {
                        // Binds false through the same boolean helper used for other flags.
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
                        // Entry i of the bean's date array goes to the i-th configured column, so
                        // the array needs at least as many entries as there are columns.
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
                            // The hash bytes are decoded with ISO-8859-1, the same charset used
                            // when reading them back, so the original bytes are recovered. A
                            // null hash stays SQL NULL.
                            st.setString(pos++, user.getPasswordHash() == null ? null :
                                    new String(user.getPasswordHash(), StandardCharsets.ISO_8859_1));
                        } else {
                            st.setBytes(pos++, user.getPasswordHash());
                        }
                    }
                    if (StringUtils.isNotBlank(colVersionId)) {
                        // A new row starts at version 0.
                        st.setLong(pos++, 0L);
                    }
                    if (StringUtils.isNotBlank(colRecordInsertionUser)) {
                        st.setString(pos++, recordModificationUser);
                    }
                    if (StringUtils.isNotBlank(colRecordInsertionDate)) {
                        // Each timestamp is taken separately, so the insertion and modification
                        // times may differ by the time between the two calls.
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
                    // Visits exactly the mappings recorded while building the column list.
                    for (ContextDataItemConfig mapping : contextDataWithValues) {
                        Object contextDataValue = user.getContextData().get(mapping.getContextDataName());
                        if (mapping instanceof LegacyContextDataItem) {
                            // HeuristicJavaTypes picks the JDBC setter from the runtime value;
                            // null is passed in the position of the stored value, since there is
                            // none for a new row.
                            HeuristicJavaTypes heuristicType = HeuristicJavaTypes.determineType(null, contextDataValue, false);
                            heuristicType.setValueToStatement(st, pos++, contextDataValue);
                        } else if (mapping instanceof TypedContextDataItemConfig typedMapping) {
                            try {
                                typedMapping.getDatabaseAccessor()
                                        .setValueToStatement(st, pos++, contextDataValue);
                            } catch (ClassCastException e) {
                                // A typed accessor that rejects the value's Java type ends the
                                // insert with a PersisterException naming both types; the
                                // statement is never executed.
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
                    // Runs inside the open transaction; the commit follows separately.
                    st.executeUpdate();
                } // end try open PreparedStatement insert

                // Commits only after the INSERT succeeded; a failure before this point is rolled
                // back by the handlers below.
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
                if (conn != null && !conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                throw new PersisterException(
                        "Error while rolling back transaction because handling another exception (The original exception I tried to handle was: "
                                + e + ")", se);
            }
            // A concurrent insert of the same name that passes the existence check shows up here
            // as a constraint error and is reported as NotUniqueException instead of a generic
            // failure.
            if (isUniqueIndexViolation(e)) {
                throw new NotUniqueException(
                        "User " + LogUtil.logSafeQuote(name) + " already exists (conflict on database index or constraint).");
            }
            throw new PersisterException(
                    "Error while searching or inserting user with name " + LogUtil.logSafeQuote(name) + " (" + sqlStatement
                            + "): " + e.getMessage(), e);
        } finally {
            // Closes the connection in every case; close errors are only logged.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                LOG.debug("Error closing connection " + conn + ": " + e.getMessage() + " - ignoring.");
            }
        }

        // Reached only after a successful commit; carries the bean as inserted, including any
        // applied defaults.
        userChangeEventBus.post(new AfterInsertUserEvent(user));
    }

    // && binds tighter than ||, so each vendor check pairs the database type with its own codes,
    // and any SQLIntegrityConstraintViolationException counts regardless of vendor.
    private boolean isUniqueIndexViolation(SQLException e) {
        // vendor specific error codes for h2, postgres, mssql
        return e instanceof SQLIntegrityConstraintViolationException || getDbType() == DatabaseType.H2 && e.getErrorCode() == 23505 || getDbType() == DatabaseType.MSSQL && (e.getErrorCode() == 2601 || e.getErrorCode() == 2627) || getDbType() == DatabaseType.POSTGRESQL && e.getSQLState().equals("23505");
    }

    // Posts synchronously and then checks the event's veto flag; a veto becomes a
    // PersisterException naming the event class.
    private void postVetoableEvent(VetoableEvent event) throws PersisterException {
        userChangeEventBus.post(event);
        if (event.isVetoed()) {
            throw new PersisterException(event.getClass().getSimpleName() + " has been vetoed.");
        }
    }

    // No size above which counting is considered inefficient, short of the int range.
    @Override
    public int getEfficientUserCountLimit() {
        return Integer.MAX_VALUE;
    }

    // Counts non-deleted users that pass additionalIteratorWhereClause on a read-only connection;
    // iteratorQuery is not used here. A query with no result row is reported as an error.
    @Override
    @SuppressFBWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
    public int countLicenseRelevantUsers() throws PersisterException {
        try (Connection conn = sqlDataSource.getConnection()) {
            conn.setReadOnly(true);
            final long startTime = System.currentTimeMillis();
            String sqlStatement = "";
            try {
                StringBuilder sb = new StringBuilder(100);
                sb.append("SELECT ");
                // COUNT over the name column counts only rows whose name is not NULL.
                sb.append("COUNT(").append(colUserName).append(')');
                sb.append(" FROM ");
                sb.append(userTableName);
                appendGlobalIteratorWhereClause(sb);
                String countSql = sb.toString();
                sqlStatement = "\"" + countSql + "\"";
                try (Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery(countSql)) {
                    if (rs.next()) {
                        int userCount = rs.getInt(1);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Counting user uids took " + elapsedTimeInMsSince(startTime) + " ms");
                        }
                        return userCount;
                    } else {
                        // Turned into a PersisterException by the catch below, together with the
                        // SQL text.
                        throw new SQLException("SQL query to count the users returned no result row.");
                    }
                }
            } catch (Exception e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Caught exception counting user uids after " + elapsedTimeInMsSince(startTime) + " ms");
                }
                throw new PersisterException("Error while counting users with (" + sqlStatement + "): " + e.getMessage(), e);
            }
        } catch (SQLException e) {
            throw new PersisterException("Error while getting or closing database connection.", e);
        }
    }

    /**
     * Adds an "order by" clause to the query provided that a sort order without additional (database) context data is
     * given.
     */
    private void appendOrderByClause(Optional<SortOrder> sortOrder, StringBuilder query) {
        // An absent or empty sort order leaves the query unchanged. A failed validation also
        // leaves it unsorted and logs a warning rather than throwing.
        if (sortOrder.isPresent() && !sortOrder.get().isEmpty()) {
            if (validate(sortOrder.get())) {
                // The clause comes from OrderByClauseGenerator with this persister as input; an
                // empty clause adds nothing.
                StringBuilder orderByClause = new OrderByClauseGenerator(this).createOrderByClause(sortOrder.get());
                if (!orderByClause.isEmpty()) {
                    query.append(" ORDER BY ");
                    query.append(orderByClause);
                }
            } else {
                LOG.warn(LogTypes.DATABASE_ACCESS, "The validation of the sort parameters was not successful. It could be that it was tried to sort after additional context data columns (in this case, please configure them as not sortable). Another possibility is that the sort parameters have been modified within the request and therefore don't match the concrete columns on the database.");
            }
        }
    }

    // Rejects the sort order when any context data criterion names an additional context data
    // field, compared case-sensitively; other criterion types pass.
    private boolean validate(SortOrder sortOrder) {
        for (SortOrderCriterion criterion : sortOrder.getSortOrderCriteria()) {
            if (criterion instanceof ContextDataSortOrderCriterion) {
                String attributeName = ((ContextDataSortOrderCriterion) criterion).getAttributeName();
                for (AdditionalContextData contextData : additionalContextData) {
                    if (Strings.CS.equals(attributeName, contextData.getName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // Lists all users without sorting.
    @Override
    public List<String> getAllUserIds() throws PersisterException {
        return getAllUserIds(Optional.empty());
    }

    // Matching without sorting.
    @Override
    public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy, boolean includeUserId) throws PersisterException {
        return getMatchingUserIds(contextDataCols, value, strategy, includeUserId, Optional.empty());
    }

    // Entry point for building instances from code.
    @SuppressFBWarnings(justification = "generated code")
    public static DatabaseUserPersisterBuilder builder() {
        return new DatabaseUserPersisterBuilder();
    }

    // Leaves every field at its Java default.
    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister() {
    }

    // =================================================================================================================

    /**
     * Class for managing the prepared statement for getting user data
     */
    // Each instance serves one lookup on a caller-supplied connection. It does not close that
    // connection.
    public final class PersistentUserByNameQuery {

        /**
         * The caller's connection; lookups run inside the caller's transaction and never close it.
         */
        private final Connection conn;

        /**
         * Name as requested by the caller; used in messages, as the override name and as the roles
         * query parameter.
         */
        private final String requestedUsername;

        /**
         * When true, the deleted condition is left out of the search SQL.
         */
        private final boolean findDeleted;

        /**
         * Set before each step, so the PersisterException built in lookup() names the step that
         * failed.
         */
        private String exceptionMessage = "";

        /**
         * Looks up a user by name.
         *
         * @param conn               The connection to use.
         * @param requestedUsername  The search criterion for the username.
         * @param findDeleted        Whether the search also covers users marked as deleted.
         */
        public PersistentUserByNameQuery(Connection conn, String requestedUsername, boolean findDeleted) {
            this.conn = conn;
            this.requestedUsername = requestedUsername;
            this.findDeleted = findDeleted;
        }

        /**
         * Chooses between a direct and a resolved lookup. With userNameResolveQuery set, the
         * resolved key is searched but the bean is named after requestedUsername. SQLException is
         * caught and wrapped with exceptionMessage after a debug timing line.
         */
        UserWithInternalData lookup() throws PersisterException {
            final Instant startTime = Instant.now();
            try {
                if (StringUtils.isNotBlank(userNameResolveQuery)) {
                    exceptionMessage = "looking up username for " + LogUtil.logSafeQuote(requestedUsername) + " with SQL query " + LogUtil.quote(userNameResolveQuery);
                    // The resolution runs on the same connection before the main query.
                    String resolvedUsername = lookupUsernameByCustomQuery(conn, requestedUsername, userNameResolveQuery);
                    // The override makes the bean carry the name the caller asked for, not the
                    // key.
                    return lookup(startTime, resolvedUsername, Optional.of(requestedUsername));
                } else {
                    return lookup(startTime, requestedUsername, Optional.empty());
                }
            } catch (SQLException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Caught exception (" + e.getClass().getName() + ") getting user " + LogUtil.logSafeQuote(requestedUsername) + " after " + ChronoUnit.MILLIS.between(startTime, Instant.now()) + " ms");
                }
                throw new PersisterException("Error while searching user with name " + LogUtil.logSafeQuote(requestedUsername) + " (" + exceptionMessage + "): " + e.getMessage(), e);
            }
        }

        /**
         * An empty result set means not found. The message names requestedUsername, never the
         * resolved key, and the statement and result set are closed on every exit.
         */
        @Nonnull
        private UserWithInternalData lookup(Instant startTime, String usernameToLookup, Optional<String> usernameOverride) throws SQLException, PersisterException {
            try (PreparedStatement st = createLookupQuery(usernameToLookup);
                 ResultSet rs = st.executeQuery()) {
                // rs.next() positions the cursor on the first row, which processResult reads
                // before testing for a second one.
                if (!rs.next()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("No record found for " + requestedUsername + " in " + ChronoUnit.MILLIS.between(startTime, Instant.now()) + " ms");
                    }
                    throw new NotFoundException("user not found with name \"" + requestedUsername + "\"");
                }
                return processResult(startTime, rs, usernameOverride);
            }
        }

        /**
         * Returns an open statement that the caller closes, as lookup does with
         * try-with-resources; the single bind is the name or the resolved key.
         */
        @SuppressFBWarnings(value = {"OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"})
        private PreparedStatement createLookupQuery(String usernameToSearch) throws SQLException {
            String searchSql = createSearchPreparedStatementString(findDeleted);
            exceptionMessage = "searching user with username \"" + requestedUsername + "\" with SQL statement \"" + searchSql + "\"";
            PreparedStatement st = conn.prepareStatement(searchSql);
            st.setString(1, usernameToSearch);
            return st;
        }

        /**
         * The search condition can reject the row before any bean is built. Additional context
         * data goes in before the column-mapped context data, so the latter overwrites equal
         * names. Roles come after the columns, and the deleted flag and version id are read from
         * the same row. Only then does rs.next() look for a second row, which makes the name
         * ambiguous.
         */
        private UserWithInternalData processResult(Instant startTime, ResultSet rs, Optional<String> usernameOverride) throws SQLException, PersisterException {
            exceptionMessage = "reading user name from column \"" + colUserName + "\"";
            // Throws NotFoundException when the configured condition does not confirm this row.
            ensureAdditionalQueryConfirmsThisResult(rs);
            AuthUserBeanImpl user = createUserFromResultSet(rs, usernameOverride);
            // Runs one prepared query per additional field on the lookup's connection.
            addAdditionalContextData(rs, user);
            addContextDataToUser(rs, user);
            addRoles(user);
            if (LOG.isDebugEnabled()) {
                LOG.debug("read user from db: " + user);
                LOG.debug("Getting user " + user.getName() + " from DB took " + ChronoUnit.MILLIS.between(startTime, Instant.now()) + " ms");
            }
            // The deleted flag and version id come from the current row, before the cursor moves
            // on.
            UserWithInternalData result = createResult(user, readDeleteFlag(rs), readVersionId(rs));
            // Any second row makes the name ambiguous; the first row's data is discarded.
            if (rs.next()) {
                throw new NotUniqueException("user not unique with name \"" + requestedUsername + "\"");
            }
            return result;
        }

        /**
         * Adds one role per row of rolesQuery's first column, on the lookup's connection; does
         * nothing when rolesQuery is blank. grantRoles are not added here.
         */
        public void addRoles(AuthUserBeanImpl user) throws SQLException, PersisterException {
            if (StringUtils.isNotBlank(rolesQuery)) {
                try (PreparedStatement rolesStatement = createRolesQueryStatement()) {
                    exceptionMessage = "reading granted roles using query \"" + rolesQuery + "\", with username: \"" + requestedUsername + "\"";
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("retrieving roles of user \"" + requestedUsername + "\" using query: \"" + rolesQuery + "\".");
                    }
                    try (ResultSet results = rolesStatement.executeQuery()) {
                        while (results.next()) {
                            user.addRole(Role.parseRole(results.getString(1)));
                        }
                    }
                }
            }
        }

        /**
         * Example: "... u.userName = '${userId}' AND x = ${userId}" becomes "... u.userName = ?
         * AND x = ?", and both parameters get requestedUsername.
         */
        @SuppressFBWarnings(value = {"OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"})
        private PreparedStatement createRolesQueryStatement() throws SQLException, PersisterException {
            // A query without the placeholder fails at lookup time, not at configuration time.
            if (!rolesQuery.contains("${userId}")) {
                throw new PersisterException("The roles query must contain the user id placeholder \"${userId}\". Roles Query: \"" + rolesQuery + "\".");
            }
            // each placeholder, optionally wrapped in single quotes, becomes a bind parameter
            String userIdPattern = "'?" + Pattern.quote("${userId}") + "'?";
            // The pattern matches the placeholder with an optional single quote on each side, so a
            // quoted placeholder does not leave stray quotes around the '?'.
            PreparedStatement statement = conn.prepareStatement(rolesQuery.replaceAll(userIdPattern, "?"));
            // Counted on the original query, so the number of bound values equals the number of
            // '?' produced by the replacement.
            for (int i = 1; i <= StringUtils.countMatches(rolesQuery, "${userId}"); i++) {
                statement.setString(i, requestedUsername);
            }
            return statement;
        }

        /**
         * False when no deleted column is configured; otherwise the column's value, read with
         * false as the getBoolean fallback.
         */
        private boolean readDeleteFlag(ResultSet rs) throws SQLException {
            if (StringUtils.isNotBlank(colDeleted)) {
                exceptionMessage = "reading deleted flag from column \"" + colDeleted + "\"";
                return BooleanPersistencyHelper.getBoolean(rs, colDeleted, false);
            }
            return false;
        }

        /**
         * Null when no version column is configured; otherwise the row value, 0 for SQL NULL.
         */
        private Long readVersionId(ResultSet rs) throws SQLException {
            if (StringUtils.isNotBlank(colVersionId)) {
                exceptionMessage = "reading versionId from column \"" + colVersionId + "\"";
                return rs.getLong(colVersionId);
            }
            return null;
        }

        /**
         * Combines bean, deleted flag and version id into the value the write operations use.
         */
        private UserWithInternalData createResult(AuthUserBeanImpl user, boolean isMarkedDeleted, Long internalVersionId) {
            UserWithInternalData result = new UserWithInternalData(user, isMarkedDeleted);
            result.setVersionId(internalVersionId);
            return result;
        }

        /**
         * A column that cannot be read is logged with its table and user and skipped, so one bad
         * column does not fail the whole lookup.
         */
        public void addContextDataToUser(ResultSet rs, AuthUserBeanImpl user) {
            for (ContextDataItemConfig mapping : contextDataColumns) {
                try {
                    Object value = getValueFromResultSet(rs, mapping);
                    user.putContextDataValue(mapping.getContextDataName(), value);
                } catch (SQLException se) {
                    LOG.warn(LogTypes.DATABASE_ACCESS, "cannot retrieve value for column \"" + mapping.getDatabaseColumnName() + "\" in user table \"" + userTableName + "\" for context data container of user \"" + requestedUsername + "\"", se);
                }
            }
        }

        /**
         * Runs each prepared additional query with values taken from the user row; only the first
         * column of the first result row is stored, as a string. A query without rows leaves the
         * field unset.
         */
        @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
        public void addAdditionalContextData(ResultSet rs, AuthUserBeanImpl user) throws SQLException {
            // Both maps are null until preprocessConfiguration has run, and then no additional
            // data is read.
            if (contextDataPreparedQueries != null && contextDataQueryVariableNames != null) {
                for (Map.Entry<String, String> entry : contextDataPreparedQueries.entrySet()) {
                    String fieldName = entry.getKey();
                    String query = entry.getValue();
                    String[] values = contextDataQueryVariableNames.get(fieldName);
                    // Blank queries were stored as null and are skipped here.
                    if (query == null || values == null) {
                        continue;
                    }
                    exceptionMessage = "executing additional context data query for field \"" + fieldName + "\" with prepared statement \"" + query + "\"";
                    try (PreparedStatement ps = conn.prepareStatement(query)) {
                        for (int i = 0; i < values.length; i++) {
                            // The i-th '?' gets the row value of the i-th variable name, in the
                            // JDBC type the driver returns.
                            ps.setObject(i + 1, rs.getObject(values[i]));
                        }
                        try (ResultSet contextDataRs = ps.executeQuery()) {
                            // Further rows and columns of the result are ignored.
                            if (contextDataRs.next()) {
                                String data = contextDataRs.getString(1);
                                user.putContextDataValue(fieldName, data);
                            }
                        }
                    }
                }
            }
        }

        // builds a user bean from the current row of the given result set
        public AuthUserBeanImpl createUserFromResultSet(ResultSet rs, Optional<String> usernameOverride)
                throws SQLException {
            // Stays null when no password column is configured.
            byte[] passwordHash = null;

            if (colPassword != null) {
                exceptionMessage = "reading password (hash) from column \"" + colPassword + "\"";
                // Encoded with the same charset insertUser decodes with, so the bytes match what
                // was inserted.
                if (isPwdHashStringType) {
                    String s = rs.getString(colPassword);
                    passwordHash = s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    // password hashes are stored in binary form
                    passwordHash = getByteArray(rs.getObject(colPassword), null);
                }
            }

            // orElse evaluates its argument first, so the colUserName column is always read from
            // the row, even when the override supplies the name.
            String username = usernameOverride.orElse(rs.getString(colUserName));
            AuthUserBeanImpl user = new AuthUserBeanImpl(username, null, passwordHash);

            // Flags with a bean-value fallback keep the bean's initial value when getBoolean uses
            // the fallback.
            readBoolean(colPasswordChangeForced, rs, user.passwordChangeForced(), user::forcePasswordChange,
                "pwd-change-forced flag");

            readDate(colPasswordDeliveryDate, rs, user::setPasswordDeliveryDate, "password delivery date");

            // Null dates are skipped, so the array holds only the non-null dates, in column order.
            if (!colOtherCredentialsDeliveryTimestampList.isEmpty()) {
                List<Date> l = new ArrayList<>();
                for (String colName : colOtherCredentialsDeliveryTimestampList) {
                    exceptionMessage = "reading delivery date/time of other credential from column \"" + colName + "\"";
                    Date date = getDatetime(rs, colName, null);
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

            // Tokens go to Role.parseRole untrimmed; 'a, b' yields the tokens 'a' and ' b'.
            if (colRoleString != null) {
                exceptionMessage = "reading granted roles flag from column \"" + colRoleString + "\"";
                String pcf = rs.getString(colRoleString);
                if (pcf != null) {
                    StringTokenizer stok = new StringTokenizer(pcf.trim(), ",");
                    while (stok.hasMoreTokens()) {
                        user.addRole(Role.parseRole(stok.nextToken()));
                    }
                }
            }

            // The column holds validity and the bean holds invalidity, so the value is negated
            // before it is stored.
            readBoolean(colUserValid, rs, false, v -> user.setInvalidFlag(!v), "user-valid flag");

            readDate(colUserNotValidAfter, rs, user::setValidTo, "user-not-valid-after date");
            readDate(colUserNotValidBefore, rs, user::setValidFrom, "user-not-valid-before date");

            readDate(colLatestSuccessfulLogin, rs, user::setLatestSuccessfulLogin, "timestamp of latest successful login");

            readDate(colSecondLatestSuccessfulLogin, rs, user::setSecondLatestSuccessfulLogin, "timestamp of second latest successful login");

            readDate(colLatestLoginAttempt, rs, user::setLatestLoginAttempt, "timestamp of latest login attempt ");

            readDate(colFirstLogin, rs, user::setFirstLogin, "timestamp of first successful login");
            readInt(colUnlockAttempts, rs, user::setUnlockAttempts, "number of unlock attempts");
            readDate(colLatestUnlockAttempt, rs, user::setLatestUnlockAttempt, "timestamp of latest unlock attempt");
            readBoolean(colSelfRegisteredFlag, rs, false, user::setSelfRegistered, "self-registered flag");
            readDate(colSelfRegistrationDate, rs, user::setSelfRegistrationDate, "timestamp of self-registration");

            readInt(colChannelVerificationResends, rs, user::setChannelVerificationResends, "number of channel verification resends");

            readString(colLastGSID, rs, user::setLastKnownGlobalSessionID, "last GSID");
            readDate(colLastGSIDDate, rs, user::setLastGlobalSessionIDUpdate, "last GSID update timestamp");
            // The only boolean read with true as its fallback.
            readBoolean(colSecretQuestionsEnabled, rs, true, user::setSecretQuestionsEnabled, "ecret-questions-enabled flag");

            return user;
        }

        /**
         * ResultSet.getInt returns 0 for SQL NULL, so the setter always receives a number.
         */
        private void readInt(String colName, ResultSet rs, Consumer<Integer> setFunction, String description) throws SQLException {
            if (colName != null) {
                exceptionMessage = "reading " + description + " from column " + LogUtil.quote(colName);
                int value = rs.getInt(colName);
                setFunction.accept(value);
            }
        }

        /**
         * A SQL NULL is passed on to the setter as null.
         */
        private void readString(String colName, ResultSet rs, Consumer<String> setFunction, String description) throws SQLException {
            if (colName != null) {
                exceptionMessage = "reading " + description + " from column " + LogUtil.quote(colName);
                String value = rs.getString(colName);
                setFunction.accept(value);
            }
        }

        /**
         * The fallback is handed to BooleanPersistencyHelper.getBoolean; the result is always
         * passed to the setter.
         */
        private void readBoolean(String colName, ResultSet rs, boolean defaultValue, Consumer<Boolean> setFunction, String description)
                throws SQLException {
            if (colName != null) {
                exceptionMessage = "reading " + description + " from column " + LogUtil.quote(colName);
                boolean value = BooleanPersistencyHelper.getBoolean(rs, colName, defaultValue);
                setFunction.accept(value);
            }
        }

        /**
         * A null date leaves the bean's current value in place instead of clearing it.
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

            // Nothing to check without a prepared condition; the query runs on the lookup's
            // connection and transaction.
            if (searchConditionPreparedQuery != null) {
                exceptionMessage = "executing search condition query with prepared statement \"" +
                                   searchConditionPreparedQuery.getQueryString() + "\"";
                try (PreparedStatement ps = conn.prepareStatement(searchConditionPreparedQuery.getQueryString())) {
                    // Binds the current row's value of each referenced column to the matching '?'.
                    for (int i = 0; i < searchConditionPreparedQuery.getVariableNames().length; i++) {
                        ps.setObject(i + 1, rs.getObject(searchConditionPreparedQuery.getVariableNames()[i]));
                    }
                    try (ResultSet searchConditionRs = ps.executeQuery()) {
                        // No result row counts as a rejection, the same as a false first column.
                        if (!searchConditionRs.next()) {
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
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("DatabaseUserPersister considers user with name \"" + requestedUsername +
                                          "\" not found because: Search condition query (" +
                                          searchConditionPreparedQuery.getQueryString() + ") returns FALSE");
                            }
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

  // Fluent builder. Only contextDataColumns and userChangeEventListeners have add-one, add-all and
  // clear methods; every other property has a plain setter, and lists given to those setters are
  // kept by reference.
  @SuppressFBWarnings(justification = "generated code")
  public static class DatabaseUserPersisterBuilder {
    @SuppressFBWarnings(justification = "generated code")
    private SqlDataSource sqlDataSource;
    @SuppressFBWarnings(justification = "generated code")
    private String userTableName;
    @SuppressFBWarnings(justification = "generated code")
    private String colUserName;
    @SuppressFBWarnings(justification = "generated code")
    private String userNameResolveQuery;
    @SuppressFBWarnings(justification = "generated code")
    private String colPassword;
    /**
     * Stays false unless set, which selects binary password access.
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
    /**
     * Created on first add and null until then.
     */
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
    /**
     * Created on first add and null until then.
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
     * Reached through DatabaseUserPersister.builder().
     */
    @SuppressFBWarnings(justification = "generated code")
    DatabaseUserPersisterBuilder() {
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister.DatabaseUserPersisterBuilder sqlDataSource(SqlDataSource sqlDataSource) {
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

    /**
     * Setting false explicitly is the same as never calling this.
     */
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
         * Appends one entry, creating the list on first use; a null entry is accepted.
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
         * Appends to any entries already present instead of replacing them; a null collection
         * throws NullPointerException.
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
         * Empties the list but keeps the instance, so later adds go into the same list.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder clearContextDataColumns() {
            if (contextDataColumns != null) {
                contextDataColumns.clear();
            }
            return this;
        }

        /**
         * Kept by reference and passed to the persister unchanged, null included.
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
         * Kept by reference and passed to the persister unchanged, null included.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersisterBuilder additionalInsertData(List<DatabaseField> additionalInsertData) {
            this.additionalInsertData = additionalInsertData;
            return this;
        }

        /**
         * Appends one listener, creating the list on first use.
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
         * Appends to any listeners already present; a null collection throws NullPointerException.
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
         * Empties the list but keeps the instance.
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
         * Can be called repeatedly; each call builds a new persister from the current builder
         * state.
         */
        @SuppressFBWarnings(justification = "generated code")
        public DatabaseUserPersister build() {
            // Lists handed to the persister are immutable snapshots of the builder's lists
            List<ContextDataItemConfig> contextDataColumns;
            // Switching on size picks emptyList, singletonList or an unmodifiable copy. A null
            // builder list counts as size 0, so the persister never receives null for these two
            // lists.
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
            // Positional call: the argument order must match the constructor's parameter order
            // exactly, because many neighbouring parameters share the String type and a swap would
            // still compile.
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
         * Lists every builder field, including the data source and the full query texts.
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
