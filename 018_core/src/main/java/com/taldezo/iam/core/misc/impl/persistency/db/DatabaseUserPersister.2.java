package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.eventbus.EventBus;
import jakarta.annotation.Nullable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Plugin(description = "Highly configurable persister using a relational database as user-repository. The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. Making changes persistent is achieved by multiple update statement executions on the user record within a transaction.<br/>This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where clauses and search filters to select the set of users. It also allows to fetch role information from separate tables.<p><i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p> <h4>How this plug-in finds a user record</h4>There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). The two variants differ in how the primary key is determined:<ol>"
        + "<li>The primary key for selecting the user record is the username itself. This is by far the most common and most efficient method to obtain user data.</li>"
        + "<li>The primary key is determined by a separate query including the username. The query can be configured. This way of selecting the user record is more flexible but results in an additional select statement.</li></ol>")
@Groups(groupSequence = {
    "Basic Settings",
    "Data Selection and Defaults",
    "Query Optimization",
    "Table and Columns",
    "Context Data",
    "Event Listener Settings"
},
    openGroups = "Basic Settings"
)
public class DatabaseUserPersister extends DatabasePersisterBase implements UserPersister, ExtendedUserPersister,
    SortableUserIterator, LicenseUserCounter {

    // Raw SQL text joined with AND onto the select that finds one user by username. It is inserted
    // as written, not bound as a parameter, so it must be a complete, valid condition in the
    // database's own dialect. Null means no extra condition.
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

    // Same idea as additionalWhereClause, but used when iterating users. The text follows WHERE
    // directly instead of AND, because the base iteration query has no condition of its own. A
    // condition meant for both lookups must be set in both properties.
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

    // When set, this query replaces the generated iteration query completely. In that case
    // additionalIteratorWhereClause and the deleted-flag column are not applied, so any such
    // filtering has to be written into the query itself. Each row must hold exactly one column,
    // the user id. Filtered listings add LIKE conditions on context data columns, so the query
    // must expose those columns, usually by joining the user table.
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

    // A second query, run only after the user row has been found. ${xxx} is replaced with the
    // value of column xxx from that row. For example, with person_no = 13, "... WHERE p.person_no
    // = ${person_no}" runs with 13 in its place. Only a result of true or 1 counts as valid. Any
    // other result makes the user behave as if it did not exist. removeQuotes = true is part of
    // the property contract for this value.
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
    // The constant CONTEXT_DATA_COLUMNS_PROPERTY above holds this field's name,
    // "contextDataColumns". Keep the two in step if the field is renamed. Per the description,
    // entries here take precedence over same-named entries in additionalContextData.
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
    // Read-only context data, fetched by one extra query per user with the same ${column}
    // substitution as searchConditionQuery. Values written back by callers are not stored. The
    // constant ADDITIONAL_CONTEXT_DATA_PROPERTY above equals this field's name, so the two must
    // change together.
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

    // The value 1 marks a deleted user and 0 a live one. When this column is configured, deleting
    // a user only sets the flag and leaves the row in the table. When it is not configured, the
    // row is removed.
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

    // Kept for other components that rely on a version column for optimistic locking. The
    // persister only increments it by one inside its own transaction; its own locking does not
    // rely on this column. The column must hold an integer type.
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

    // Set only when this persister inserts a record. The column must accept a timestamp.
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

    // Receives recordModificationUser when this persister inserts a record.
    @StringProperty(optional = true, suggestedValues = {"rowInsertUser"},
        description = "Name of a database column with the name of the system that inserted the record. "
            + "The name is determined by configuration property \"Record Modification User\" and is "
            + "written by this plugin at the time the record is inserted by this plugin."
            + "<p>Note that - if configured (see separate property) - the insertion date may also be written to"
            + " the database at the same time.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordInsertionUser;

    // Written on both insert and update, unlike colRecordInsertionDate, which is written on insert
    // only.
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

    // Written on both insert and update, using the value of recordModificationUser.
    @StringProperty(optional = true, suggestedValues = {"rowUpdateUser"},
        description = "Name of a database column with the name of the system that modified the record. "
            + "The name is determined by configuration property \"Record Modification User\" and is "
            + "written by this plugin at the time the record is modified (or created) by this plugin."
            + "<p>Note that - if configured (see separate property) - the modification date may also be "
            + "written to the database at the same time.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordModificationUser;

    // Falls back to "Medusa" when not configured. The value only appears in the database if
    // colRecordInsertionUser or colRecordModificationUser is set.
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

    // Values are copied verbatim into INSERT statements. Strings need their own single quotes, and
    // database functions can be used directly. A column listed here must not also be configured as
    // context data or in a col... property for the same persister instance.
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

    @PluginListProperty(
        optional = true,
        description = "This property defines a list of User Change Event Listeners that listen to one"
            + " or more events posted by a user persister and perform corresponding actions, e.g. to keep"
            + " consistency with other tables."
    )
    @GroupProperty(groupIdentifier = "Event Listener Settings")
    private List<UserChangeEventListener> userChangeEventListeners;

    // Format pattern with positional arguments: %1$d is the offset (rows to skip) and %2$d is the
    // limit (rows to return). For example, offset 40 and limit 20 with "LIMIT %2$d OFFSET %1$d"
    // give "LIMIT 20 OFFSET 40". When left empty, the description says the pattern is chosen from
    // the database type.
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

    // %s is replaced by the column name, while ? stays as the JDBC parameter for the search value.
    // For example, "%s = ?" on column username gives "username = ?". The default is only case
    // sensitive on databases that compare case sensitively by default.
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
    // Must equal the name of the caseSensitiveExactMatching field. Keep it in step if the field is
    // renamed.
    private static final String CASE_SENSITIVE_EXACT_MATCHING_FIELD = "caseSensitiveExactMatching";

    // The search value bound to ? can carry LIKE wildcards, for example "%bla%". That is why this
    // pattern must use LIKE rather than "=".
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
    // Must equal the name of the caseSensitiveMatching field.
    private static final String CASE_SENSITIVE_MATCHING_FIELD = "caseSensitiveMatching";

    // The default lowercases both sides. For example, "LOWER( %s ) = LOWER ( ? )" on email gives
    // "LOWER( email ) = LOWER ( ? )". As the description notes, this is only efficient when a
    // lower-case index exists on the column.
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
    // Must equal the name of the caseInsensitiveExactMatching field.
    private static final String CASE_INSENSITIVE_EXACT_MATCHING_FIELD = "caseInsensitiveExactMatching";

    // Case-insensitive counterpart of caseSensitiveMatching. The bound value may contain LIKE
    // wildcards, so the pattern needs a LIKE-style operator, such as ILIKE on PostgreSQL.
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
    // Must equal the name of the caseInsensitiveMatching field.
    private static final String CASE_INSENSITIVE_MATCHING_FIELD = "caseInsensitiveMatching";


    // Not a configuration property, so it is never filled from configuration and must be set at
    // runtime.
    private EventBus userChangeEventBus;
    private List<String> colOtherCredentialsDeliveryTimestampList;
    // May be null, so every use must check for null first.
    @Nullable
    private SearchConditionQuery searchConditionPreparedQuery;
    // Together with contextDataQueryVariableNames, this holds per string key what
    // SearchConditionQuery holds for the single search condition: a query string plus its variable
    // names.
    private Map<String, String> contextDataPreparedQueries;
    // Values are arrays of variable names, matched to the query strings in
    // contextDataPreparedQueries under the same key.
    private Map<String, String[]> contextDataQueryVariableNames;


    // Pairs one query string with the variable names used in it. The query string is fixed at
    // construction. The variable names start as null and stay null until setVariableNames is
    // called.
    private static class SearchConditionQuery {
        private final String preparedQueryString;
        private String[] variableNames;

        public SearchConditionQuery(String queryString) {
            preparedQueryString = queryString;
        }

        public void setVariableNames(String[] varNames) {
            // Stores a copy, so later changes to the caller's array do not affect this object. A
            // null argument throws NullPointerException because varNames.length is read.
            variableNames = Arrays.copyOf(varNames, varNames.length);
        }

        public String getQueryString() {
            return preparedQueryString;
        }

        /**
         * Returns the stored array itself, not a copy, and null before setVariableNames has been
         * called.
         */
        public String[] getVariableNames() {
            return variableNames;
        }
    }

}
