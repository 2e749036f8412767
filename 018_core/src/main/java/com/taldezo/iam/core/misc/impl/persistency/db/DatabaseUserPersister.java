package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

/**
 * A user persister over one JDBC user table that is driven by its configuration. Each column
 * property names a column, and leaving an optional column unset turns the matching feature off
 * (not counted, not locked, always valid) rather than failing. A record is always selected by
 * primary key plus the configured extra where clause. The key is either the username or the single
 * value returned by userNameResolveQuery.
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

    private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserPersister.class);

    /**
     * The maximum length of a stored lock reason.
     */
    private static final int MAX_LOCK_REASON_LENGTH = 50;

    /**
     * The placeholder for the current user id value used by different filter and query configuration attributes.
     */
    private static final String USER_ID_PLACEHOLDER = "${userId}";

    // Required and without a default, so the persister has no way to reach the database unless
    // this is set. Every groupIdentifier in this class must equal one entry of groupSequence in
    // @Groups exactly. Only "Basic Settings" is listed in openGroups.
    @PluginProperty(
            description = "Defines how connections to the database are obtained.",
            optional = false,
            displayName = "SQL Data Source"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // Required. Every column property in this class refers to this one table. The suggested values
    // cover both a user table and an admin table, so one class serves either.
    @StringProperty(
            suggestedValues = {"medusa_user", "medusa_admin"},
            optional = false,
            description = "The name of the database table containing the user data."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String userTableName;

    // Required even when userNameResolveQuery is set. Without the resolve query, this column is
    // the primary key for every select, update and delete.
    @StringProperty(
            suggestedValues = "username",
            optional = false,
            description = "The name of the database column with the username. This column is directly "
                    + "used to search the user unless a separate username-resolve-query (see separate "
                    + "configuration property) is specified."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    // The username is bound through a single JDBC question mark here, unlike rolesQuery, which
    // uses the ${userId} text token. With this unset, colUserName is the key and a lookup is one
    // select. With it set, every get, update and delete first runs this query, so a lookup takes
    // two selects; zero rows means not found and two or more rows means ambiguous.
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

    // Optional, so a persister may run with no password column at all. The type of this column
    // decides how isPwdHashStringType has to be set.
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
    // The declared default is true, which means a CHAR or VARCHAR column. A binary column such as
    // VARBYTE, RAW or BLOB needs this set to false.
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

    // This is the current method of the migration trio, followed by colNextAuthMethod and
    // colAuthMigrationDate. NULL is allowed.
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

    // Used only for inserted users that have no auth method of their own, and only when
    // colAuthMethod is configured.
    @StringProperty(
            optional = true,
            description = "The default authentication method value used when inserting new users that have no "
                    + "auth method set. This is only used if an authentication method column is configured.",
            suggestedValues = {"PASSWORD", "MATRIX", "MTAN", "OATH_OTP", "CERTIFICATE", "CRONTO", "EMAILOTP",
                    "SECURID", "SECOVID"}
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String defaultAuthMethod;

    // The method the user moves to after migration. NULL is allowed.
    @StringProperty(
            optional = true,
            suggestedValues = "next_auth_method",
            description = "The name of the database column that holds the identifier for the next authentication "
                    + "method to use for the user after a migration. The column type is a string type column "
                    + "(<code>CHAR</code>, <code>VARCHAR</code>) and its value may be <code>NULL</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextAuthMethod;

    // Used only for inserted users that have no next auth method of their own, and only when
    // colNextAuthMethod is configured.
    @StringProperty(
            optional = true,
            description = "The default next authentication method value used when inserting new users that have "
                    + "no next auth method set. This is only used if a next authentication method column is configured.",
            suggestedValues = {"PASSWORD", "MATRIX", "MTAN", "OATH_OTP", "CERTIFICATE",
                    "EMAILOTP", "SECURID", "SECOVID"}
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String defaultNextAuthMethod;

    // The deadline by which migration to colNextAuthMethod must be done. NULL is allowed.
    @StringProperty(
            optional = true,
            suggestedValues = "auth_migration_date",
            description = "The name of the database column that holds the date until which the migration of the "
                    + "authentication method must be performed. The column type is either "
                    + "<code>DATETIME</code> or <code>TIMESTAMP</code> and its value may be <code>NULL</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colAuthMigrationDate;

    // Any value other than "0" counts as true. A CHAR column holding "N" or "false" therefore
    // reads as locked. With no column configured, no user is ever reported as locked.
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

    // The column may hold either the full text of the reason or a resource key. Both forms share
    // the same CHAR or VARCHAR column.
    @StringProperty(
            optional = true,
            suggestedValues = "lock_reason",
            description = "The name of the database column contains the reason why the users is locked."
                    + "<br/>This can be the hole description of the reason or a key to the string resource."
                    + "<br/>This column type is either <code>CHAR</code> or <code>VARCHAR</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockReason;

    // The time the lock was set, as DATETIME or TIMESTAMP. It goes together with colUserLocked and
    // colUserLockReason.
    @StringProperty(
            optional = true,
            suggestedValues = "lock_date",
            description = "The name of the database column contains the timestamp of the user locking."
                    + "<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserLockDate;

    // A NUMBER counter. With no column configured, failed logins are not counted at all.
    @StringProperty(
            optional = true,
            suggestedValues = "failed_logins",
            description = "The name of the database column holding the number of consecutively failed logins. The "
                    + "type of this column is <code>NUMBER</code>."
                    + "<br/>If this column is not specified, the failed logins are not counted."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFailedLogins;

    // A single CLOB value holds the counters for several tokens. Without this column the
    // flow-based REST API keeps no failure counts per token.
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
    // Holds the exact name of the colFailedTokenCounts field declared above, so renaming that
    // field means changing this string too, or anything that looks the field up by this name stops
    // finding it.
    public static final String COL_FAILED_TOKEN_COUNTS_FIELD = "colFailedTokenCounts";

    // For example, three failures followed by one success leave 3 here. colFailedLogins counts
    // only the current run of failures.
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

    // A NUMBER counter of successful logins only. Failed attempts are counted in colFailedLogins.
    @StringProperty(
            optional = true,
            suggestedValues = "total_logins",
            description = "The name of the database column holding the total number of successful logins. The "
                    + "type of this column is <code>NUMBER</code>."
                    + "<br/>If this column is not specified, the successful logins are not counted."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colTotalLogins;

    // "0" means no change is forced, and any other value forces a change. With no column
    // configured, a change is never enforced.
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

    // Use a DATETIME or TIMESTAMP column. A date-only column keeps the day but drops the time of
    // delivery.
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

    // Unlike the other column properties, this one may name several columns. For example,
    // "smart_card_delivery_date,pin_delivery_date" names two columns, each read as its own
    // delivery timestamp.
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

    // Kept apart from the delivery date because a generated password may be held back while
    // another credential is sent. In that case the generation time comes before the delivery time.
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

    // Latest password change, stored as DATETIME or TIMESTAMP.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_lat_chg",
            description = "The name of the database column with the date and time of the latest password change."
                    + "<br/>The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>."
                    + "<br/>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestPasswordChange;

    // The time at which the next password change is enforced, stored as DATETIME or TIMESTAMP.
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

    // "0" means no new password is ordered. With no column configured, the order state always
    // reads false, while colPasswordOrderedUser and colPasswordOrderedDate always read null.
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

    // The user who ordered the new password. It goes together with colPasswordOrderedFlag and
    // colPasswordOrderedDate.
    @StringProperty(
            optional = true,
            suggestedValues = "pwd_order_user",
            description = "The name of the database column with the user by whom a new password was ordered."
                    + "<br/>This column type is either <code>CHAR</code> or <code>VARCHAR</code>."
                    + "<br/>If this column is not specified, the password order user is always <code>null</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPasswordOrderedUser;

    @StringProperty(
            optional = true,
            suggestedValues = "pwd_order_date",
            description = "The name of the database column with the date of when a new password was ordered."
                    + "<br/>This column type is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
                    + "<br/>If this column is not specified, the password order date is always <code>null</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colPasswordOrderedDate;

    // Leaving this unset turns off counting of failed flow-based password resets. Repeated reset
    // attempts are then not limited by any counter.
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

    // The ${userId} token may appear any number of times, and every occurrence stands for the same
    // user id. It must be spelled exactly like USER_ID_PLACEHOLDER, or configured queries keep the
    // literal token. Each result row must have one column holding one role name. This is the
    // alternative to colRoleString for roles kept in other tables.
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

    // For example, "role1,role2:300" adds role1 with no idle timeout and role2 with a 300-second
    // idle timeout. "user:300,employee:600" adds two roles with 5-minute and 10-minute idle
    // timeouts. These roles are added to those from colRoleString or rolesQuery and do not replace
    // them.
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

    // The flag has the same encoding as the others, but here "0" means invalid. With no column
    // configured, every user counts as valid.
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

    // This is the upper end of the validity window. It pairs with colUserNotValidBefore below.
    @StringProperty(
            optional = true,
            suggestedValues = "not_valid_after",
            description = "The name of the database column indicating the point in time after which a user record "
                    + "is considered not valid anymore. The type of this column either <code>DATETIME</code> or "
                    + "<code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidAfter;

    // This is the lower end of the validity window. A record is valid only from this time until
    // the colUserNotValidAfter time.
    @StringProperty(
            optional = true,
            suggestedValues = "not_valid_before",
            description = "The name of the database column indicating the point in time before which a user record "
                    + "is considered not valid yet. The type of this column either <code>DATETIME</code> or "
                    + "<code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserNotValidBefore;

    @StringProperty(
            optional = true,
            suggestedValues = "lat_succ_login",
            description = "Name of the database column with the timestamp of the latest "
                    + "successful login. The type of this column is either <code>DATETIME</code> "
                    + "or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestSuccessfulLogin;

    // Together with colLatestSuccessfulLogin, this gives the two most recent successful logins.
    @StringProperty(
            optional = true,
            suggestedValues = "lat_succ_login2",
            description = "Name of the database column with the timestamp of the second latest "
                    + "successful login. The type of this column is either <code>DATETIME</code> "
                    + "or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSecondLatestSuccessfulLogin;

    // This column counts failed attempts too, so its time can be later than
    // colLatestSuccessfulLogin.
    @StringProperty(
            optional = true,
            suggestedValues = "lat_login_attempt",
            description = "Name of the database column with the timestamp of the latest "
                    + "attempted login (regardless of success or failure). The type of this column "
                    + "is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestLoginAttempt;

    @StringProperty(
            optional = true,
            suggestedValues = "first_login",
            description = "Name of the database column with the timestamp of very first login "
                    + "of this user. The type of this column is either <code>DATETIME</code> "
                    + "or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colFirstLogin;

    // A NUMBER counter of unlock attempts, such as self-unlocking. It pairs with
    // colLatestUnlockAttempt.
    @StringProperty(
            optional = true,
            suggestedValues = {"unlock_attempts", "UNLOCK_ATTEMPTS"},
            description = "Name of the database column with the number of attempts of unlocking the user "
                    + "(e.g. through self-unlocking). The type of this column is "
                    + "<code>NUMBER</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUnlockAttempts;

    @StringProperty(
            optional = true,
            suggestedValues = {"lat_unlock_attempt", "LAT_UNLOCK_ATTEMPT"},
            description = "Name of the database column with the timestamp of the last unlock attempt "
                    + "of this user. The type of this column is either <code>DATETIME</code> "
                    + "or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLatestUnlockAttempt;

    // "0" means not self-registered. With no column configured, every user counts as not
    // self-registered.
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

    @StringProperty(
            optional = true,
            suggestedValues = "self_registration_date",
            description = "Name of the database column with the timestamp of the user's self-registration. "
                    + "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSelfRegistrationDate;

    // With no column configured, resends of the verification token during self-registration are
    // not limited.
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

    // Pairs with colLastGSIDDate, which records when this value was last updated.
    @StringProperty(
            description =
                    "Name of the database column with the last global session id.",
            optional = true,
            suggestedValues = "last_gsid_value"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLastGSID;

    @StringProperty(
            description =
                    "Name of the database column with the last update timestamp for the global session id.",
            optional = true,
            suggestedValues = "last_gsid_date"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colLastGSIDDate;

    // Flag column for the secret question features of a user.
    @StringProperty(
            optional = true,
            suggestedValues = "secret_questions_enabled",
            description = "The name of the database column with the flag indicating whether secret question features are "
                    + "enabled for the user or not."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colSecretQuestionsEnabled;

}
