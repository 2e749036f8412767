/*
 * Reads, updates and lists credential records kept in one relational table over JDBC, mapping
 * configured column names onto CredentialBean objects that hold a current and a next
 * CredentialData item plus context data. A lookup first resolves the primary key. It then runs a
 * one-parameter SELECT built from the username column, a deleted filter and an optional extra
 * where clause, and may run a search-condition query and per-field context queries bound with
 * values from the found row. Zero rows give NotFoundException and two give NotUniqueException. A
 * write re-reads the row on the same non-auto-commit connection, compares it with the in-memory
 * bean, passes each column's stored and in-memory values to the inherited update helpers, then
 * sets version and modification columns and commits. preprocessConfiguration must run after
 * configuration is applied, because it derives the split delivery-date column list and the
 * prepared queries that lookups read.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.misc.impl.persistency.CredentialBeanImpl;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialIterator;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import lombok.Builder;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements both the persister contract (lookup and write-back by username) and the iterator
 * contract (listing user ids) on top of DatabasePersisterBase. It relies on inherited helpers such
 * as lookupUsernameByCustomQuery, parseSqlQueryWithReferences, getDatetime, getByteArray,
 * appendWhereClause, appendAndOrWhere and the update*Value methods. This class supplies the column
 * mapping and the order in which the steps run. All SQL text is assembled from configured names at
 * call time, and only key values and row values are bound as parameters.
 */
@Plugin(description = "Configurable credential persister and iterator using a database table as credential-repository.<p>" +
        "The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. Making " +
        "changes persistent is achieved by multiple update statement executions on the user record within a transaction.<br/>" +
        "This plug-in is very flexible in that it allows you to specify extra where clauses and search filters " +
        "to select the set of credential records. </p>" +
        "<p><i>Note:</i> This persister also supports iteration over credentials.</p> " +

        "<h4>How this plug-in finds a credential record</h4>" +
        "There are two ways how this plugin finds a credential record for getting data, updating data and deleting data. " +
        "The credential record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). " +
        "The two variants differ in how the primary key is determined:" +
        "<ol>" +
        "<li>The primary key for selecting the credential record is the username itself. This is by far the most common and most efficient method to obtain credential data.</li>" +
        "<li>The primary key is determined by a separate query including the username. The query can be configured. This way of selecting the credential record is more flexible but results in an additional select statement.</li>" +
        "</ol>")
@Groups(groupSequence = {"Basic Settings", "Data Selection and Defaults", "Table and Columns", "Context Data"},
        openGroups = {"Basic Settings", "Data Selection and Defaults"})
@SuppressWarnings("java:S5921")
public class DatabaseCredentialPersister extends DatabasePersisterBase implements CredentialPersister, CredentialIterator {
    // ISO-8859-1 maps each of the 256 byte values to the char with the same code and back. Calling
    // getBytes on text read from a character column therefore yields exactly one byte per
    // character, and no byte value is replaced or lost on the way.
    private static final Charset BINARY_CRED_DATA_ENCODING = StandardCharsets.ISO_8859_1; // this is a single byte encoding, thus 1 char is 1 byte
    private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseCredentialPersister.class);

    // Every public operation takes its own connection from here, and getDbType delegates to it. It
    // must therefore be set before any lookup, write or listing is attempted.
    @PluginProperty(description = "Defines how connections to the database are obtained.", optional = false,
            displayName = "SQL Data Source")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    // Concatenated directly into every SELECT and passed as the table name to each update helper.
    // Its value becomes part of the SQL text rather than a bound parameter.
    @StringProperty(suggestedValues = {"medusa_user", "medusa_token"}, optional = false,
            description = "The name of the database table containing the credential data (and often also user data).")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String credentialTableName;

    // Used in two places: as the column compared with the single bound parameter in
    // getPreparedWherePart, and as the only selected column of the generated iteration query in
    // getAllUserIds.
    @StringProperty(suggestedValues = "username", optional = false,
            description = "The name of the database column with the username. This column is used to search the credential " +
                    "given the user's name.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    // Handed to lookupUsernameByCustomQuery on every lookup and again on every write. The key that
    // call returns, not the name passed by the caller, is what gets bound to the where part's
    // placeholder.
    @StringProperty(exampleValues = "SELECT u.id FROM user u, person p WHERE p.id = u.person_id and p.contractId = ?",
            optional = true,
            description = "An SQL query that returns a primary key for the user table given the user name." +
                    "<br/>" +
                    "Such a query is useful if the username (used on the login page) is not part of the user table." +
                    "<br/>" +
                    "The query must be such that - given the username - it returns one value that can be used as primary key in the user table. " +
                    "The query must contain one question mark (?) which will be substituted by the username (a string)." +
                    "<br/>" +
                    "<p>" +
                    "If the query returns no records, it results in the user not being found.<br/>" +
                    "If the query returns more than one record, it results in the username being ambiguous.</p>" +
                    "<p>" +
                    "If this property is not defined, the username itself is used as primary key in the user table (the usual and efficient way)." +
                    "</p>" +
                    "<p><b>Note:</b> If this property is defined credential insertion by this plugin is no more possible.</p>"
    )
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String userNameResolveQuery;

    // When set, readCredentialData reads this column with getObject and turns either text or
    // binary content into bytes. The bean's encoding is decided only by whether
    // colStringCredentialData is null, so this column being set does not by itself switch the
    // encoding.
    @StringProperty(description = "The name of the database column with the current credential data's " +
            " binary credential data. This database field must be able to store the appropriate amount of binary data " +
            "(depending on the credential). The data type of this column is expected to be <code>BYTE</code> or <code>VARBYTE</code>. " +
            "<br/>The presence of this property indicates that the credential data is stored in binary form and not in string form. " +
            "If this property is set, this class returns (and expects) instances of CredentialBean returning false in method \"CredentialBean.isCredentialDataStringType()\". " +
            "<br/>You cannot specify both this property and property \"col-string-credential-type\".",
            optional = true, exampleValues = {"tokenSeed", "tanHashes", "token_list"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colBinaryCredentialData;

    // Being non-null is the only test that makes a fetched bean use STRING encoding. If both this
    // and the binary column are configured, the string read runs second and its value replaces the
    // bytes stored in CredentialData.
    @StringProperty(description = "The name of the database column with the current credential data's " +
            "string type credential data. This database field must be able to store the appropriate amount of string data " +
            "(depending on the credential). The data type of this column is expected to be <code>VARCHAR</code> or <code>CHAR</code>. " +
            "<br/>The presence of this property indicates that the credential data is stored as string and not in binary form. " +
            "If this property is set, this class returns (and expects) instances of CredentialBean returning true in method \"CredentialBean.isCredentialDataStringType()\". " +
            "<br/>You cannot specify both this property and property \"col-binary-credential-type\".",
            optional = true, suggestedValues = {"mtan_number", "cert_subject_cn", "oathotp_data", "securid_user", "secovid_data", "remember_me_secret"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colStringCredentialData;

    // Read with getString into the current item's serial number and written back as a plain string
    // through updateStringValue. The next item has its own serial column.
    @StringProperty(description = "The name of the database column with the current credential data's serial " +
            "number. This database field must be able to store the appropriate amount of string data (depending on the credential). " +
            "The data type of this column is expected to be <code>VARCHAR</code> or <code>CHAR</code>.",
            optional = true, suggestedValues = {"cert_serial", "oathotp_serial", "securid_serial", "secovid_serial"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialSerial;

    // Becomes the to-instant of the current item's validity range. On write, the range's to-date
    // of both sides is passed to the update helper for this column.
    @StringProperty(description = "The name of the database column indicating the point in time after which " +
            "the current  credential is considered no more active. The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.",
            optional = true, exampleValues = {"active_until", "tokenExpiryDate"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialNotActiveAfter;

    // Becomes the from-instant of the current item's validity range and is written back from the
    // range's from-date.
    @StringProperty(description = "The name of the database column indicating the point in time prior to which " +
            "the current credential is considered active yet. The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.",
            optional = true, exampleValues = {"tokenActivationDate", "valid_since"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialNotActiveBefore;

    // A SQL NULL in this column leaves the current item's delivery date untouched instead of
    // setting it to null.
    @StringProperty(description = "The name of the database column with the date and time of the latest " +
            "credential delivery. This column type is either <code>DATETIME</code> or <code>TIMESTAMP</code>",
            optional = true, suggestedValues = {"mtan_del_date", "cert_del_date", "oathotp_del_date"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialDeliveryDate;

    // Read twice during a lookup: once inside readCredentialData for the current item, and once
    // more afterwards onto the item returned by getInitializedCurrent.
    @StringProperty(description = "The name of the database column with the date and time of the latest " +
            "credential generation or assignment. This column type is either <code>DATETIME</code> or <code>TIMESTAMP</code>",
            optional = true, suggestedValues = {"mtan_ass_date", "cert_ass_date", "oathotp_gen_date", "remember_me_gen_date"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialGenerationDate;

    // Next-item counterpart of colBinaryCredentialData, reaching readCredentialData and
    // persistCredentialData through getColumnSpecificationForNext.
    @StringProperty(description = "The name of the database column with the next credential data's " +
            " binary credential data. This database field must be able to store the appropriate amount of binary data " +
            "(depending on the credential). The data type of this column is expected to be <code>BYTE</code> or <code>VARBYTE</code>. " +
            "<br/>The presence of this property indicates that the credential data is stored in binary form and not in string form. " +
            "If this property is set, this class returns (and expects) instances of CredentialBean returning false in method \"CredentialBean.isCredentialDataStringType()\". " +
            "<br/>You cannot specify both this property and property \"col-string-credential-type\".",
            optional = true, exampleValues = {"tokenSeed", "tanHashes", "token_list"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextBinaryCredentialData;

    // Next-item counterpart of colStringCredentialData. The bean's encoding is still chosen only
    // from the current string column, not from this one.
    @StringProperty(description = "The name of the database column with the next credential data's " +
            "string type credential data. This database field must be able to store the appropriate amount of string data " +
            "(depending on the credential). The data type of this column is expected to be <code>VARCHAR</code> or <code>CHAR</code>. " +
            "<br/>The presence of this property indicates that the credential data is stored as string and not in binary form. " +
            "If this property is set, this class returns (and expects) instances of CredentialBean returning true in method \"CredentialBean.isCredentialDataStringType()\". " +
            "<br/>You cannot specify both this property and property \"col-binary-credential-type\".",
            optional = true, exampleValues = {"tokenUserInAce", "bas64TanHash"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextStringCredentialData;

    // Next-item serial column, handled exactly like the current serial but through the next column
    // specification.
    @StringProperty(description = "The name of the database column with the next credential data's serial " +
            "number. This database field must be able to store the appropriate amount of string data (depending on the credential). " +
            "The data type of this column is expected to be <code>VARCHAR</code> or <code>CHAR</code>.",
            optional = true, exampleValues = {"serial", "token_serial"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextCredentialSerial;

    // Supplies the to-instant of the next item's validity range.
    @StringProperty(description = "The name of the database column indicating the point in time after which " +
            "the next credential is considered no more active. The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.",
            optional = true, exampleValues = {"active_until", "tokenExpiryDate"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextCredentialNotActiveAfter;

    // Supplies the from-instant of the next item's validity range.
    @StringProperty(description = "The name of the database column indicating the point in time prior to which " +
            "the next credential is considered active yet. The type of this column either <code>DATETIME</code> or <code>TIMESTAMP</code>.",
            optional = true, exampleValues = {"tokenActivationDate", "valid_since"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextCredentialNotActiveBefore;

    // Delivery timestamp of the next item. A SQL NULL leaves the next item's delivery date unset.
    @StringProperty(description = "The name of the database column with the date and time of the (latest) " +
            "delivery of the next credential item. This column type is either <code>DATETIME</code> or <code>TIMESTAMP</code>",
            optional = true, exampleValues = {"latest_token_delivery", "card_letter_delivery"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextCredentialDeliveryDate;

    // Generation timestamp of the next item. Unlike the current-item column, it is read only once,
    // inside readCredentialData.
    @StringProperty(description = "The name of the database column with the date and time of the latest " +
            "credential generation or assignment. This column type is either <code>DATETIME</code> or <code>TIMESTAMP</code>",
            optional = true, exampleValues = {"matrix_letter_generation", "card_assignment_date"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNextCredentialGenerationDate;

    // When configured, it is read with true as the fallback handed to BooleanPersistencyHelper.
    // When it is null, setActive is never called, so the bean keeps whatever active state
    // CredentialBeanImpl starts with.
    @StringProperty(description = "The name of the database column with the flag indicating whether the " +
            "credential is active or not. This field refers to the 'type' of credential for the user, not to a particular instance. " +
            "If a current and a next credential data item exist for this credential type, deactivating this field " +
            "concerns both credential data items. If only one credential data item should be deactivated, the fields not-active-before " +
            "and not-active-after are required. Inactive credentials may not be used by the callers. " +
            "This column type is either <code>CHAR</code> or <code>NUMBER</code>. The value \"0\" (zero) is treated as false, " +
            "any other value is treated as true." +
            "<br/> If the column is not specified, all credentials are considered to be active. " ,
            optional = true, exampleValues = {"active", "tokenActive"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialActive;

    // Raw comma-separated text. Lookups never read it directly; they use the array that
    // preprocessConfiguration splits from it.
    @StringProperty(description = "Comma-separated list of column names with the delivery dates of other credentials. " +
            "This information may be used in order to delay the delivery time for credentials so no two credentials of the " +
            "same user are delivered the same day.",
            optional = true, exampleValues = {"password_delivery", "password_delivery,iak_delivery"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colOtherCredentialsDeliveryTimestamps;

    // Read with the bean's present flag value as the fallback, and written back by
    // updateBooleanValue when a credential is persisted.
    @StringProperty(description = "The name of the database column with the flag indicating whether a new " +
            "credential should be generated or assigned for the user. This column type is either <code>CHAR</code> or <code>NUMBER</code>. " +
            "The value \"0\" is treated as false, any other value is treated as true.",
            optional = true, suggestedValues = {"mtan_order_new", "cert_order_new", "oathotp_order_new"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialOrderedFlag;

    // Read with getString, so a SQL NULL yields a null order user; written back as a plain string.
    @StringProperty(description = "The name of the database column with the user by whom the new credential was " +
            "ordered to be generated or assigned for the user. This column type is either <code>CHAR</code> or <code>VARCHAR</code>.",
            optional = true, suggestedValues = {"mtan_order_user", "cert_order_user", "oathotp_order_user"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialOrderedUser;

    // Read with getDatetime and set on the bean only when non-null; written back through
    // updateDatetimeValue.
    @StringProperty(description = "The name of the database column with the date of when the new credential was " +
            "ordered to be generated or assigned for the user. This column type is either <code>DATETIME</code> or <code>TIMESTAMP</code>.",
            optional = true, suggestedValues = {"mtan_order_date", "cert_order_date", "oathotp_order_date"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colCredentialOrderedDate;

    // Appended by appendWhereClause to the where part shared by the lookup SELECT and every
    // update, so it restricts writes as well as reads. The lookup binds only parameter 1, so this
    // clause must not add further placeholders.
    @StringProperty(description = "Optional SQL query part that is added to the where clause when " +
            "searching the credentials by user name. <br/> " +
            "The SQL query without an additional where clause is  " +
            "\"SELECT * FROM credential-table WHERE colusername = 'username'\"(real values for \"credential-table\", \"colusername\" " +
            "are taken from the configuration and \"username\" is taken from the credential object).<br/> " +
            "The SQL query  with an additional where clause \"xyz\" is: " +
            "\"SELECT * FROM credential-table WHERE colusername = 'username' AND xyz\". " +
            "<p><i>Example:</i> If the value of this configuration setting is \"GROUP = 'a' AND COD = 1\" " +
            "the resulting query is  \"SELECT * FROM credential-table WHERE colusername = 'username' " +
            "AND GROUP = 'a' AND COD = 1\"</p>", optional = true, exampleValues = {"deleted = 0", "group = 'remoteUsers' AND verified = 1"})
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String additionalWhereClause;

    // Kept raw here. preprocessConfiguration turns each ${name} reference into a '?' and records
    // the names, and lookups bind those names' values from the found row before running it.
    @StringProperty(description = "A way to limit the set of valid credential records with an arbitrary SQL query. " +
            "(See also configuration property \"additional-where-clause\": it offers a different, slightly more " +
            "efficient but less powerful way to limit the set of valid credential records). " +
            "<p> " +
            "After the credential has been found by username (and matching the optional additional where clause as " +
            "specified by configuration property \"additional-where-clause\") the query specified by this configuration property is " +
            "executed. <br/> " +
            "If the result of the query is \"true\" or \"1\", the credential record is considered valid. In all other " +
            "cases, the credential record is not valid, i.e. the behaviour is as if the record did not exist. " +
            "</p><p> " +
            "The value of this configuration property can be empty (no effect) or any valid SQL query. You can use values of " +
            "the user record (Record selected from table specified by configuration property \"user-table-name\" by user name " +
            "and optionally additional where clause) in the query as follows: <code>${xxx}</code> references the field (column) " +
            "\"xxx\" from the selected user record. " +
            "</p> " +
            "<p><i>Example:</i><br/> " +
            "In our example the selected user record has the following values (column name = value):" +
            " <code>user_id = 'freddy', person_no = 13, ...</code> " +
            "Further, there is a different database table \"PERSON\" which is referenced by the user table. " +
            "The table \"PERSON\" has a column of type boolean called \"valid\" " +
            "which indicates whether a person record is valid or not. " +
            "<br/>" +
            "Consider the following value for this configuration property: <code>SELECT p.valid " +
            "FROM PERSON p WHERE p.person_no = ${person_no}</code> " +
            "Thus, when looking for the user record (given the username and the matching the optional additonal where part), " +
            "the above query is executed where <code>${person_no}</code> is substituted by the value 13 of field " +
            "\"person_no\" of the selected user record.</p>",
            optional = true, removeQuotes = true, exampleValues = "SELECT p.valid FROM PERSON p WHERE p.person_no = ${person_no}")
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String searchConditionQuery;

    // Used only by getAllUserIds, and only when iteratorQuery is blank.
    @StringProperty(description = "Same as property \"additional-where-clause\" except that it is used as " +
            "where part when iterating over the credentials.",
            optional = true, exampleValues = {"deleted = 0", "group = 'remoteUsers' AND verified = 1"})
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String additionalIteratorWhereClause;

    // When non-blank, getAllUserIds executes it verbatim and takes the first column of each row as
    // a user id. The deleted filter and the iterator where clause are then not added.
    @StringProperty(optional = true,
            exampleValues = "SELECT p.id from PERSON p, User u where u.person_id = p.id",
            description = "This query is used to get all user ids (or all matching user ids) instead of the default " +
                    "generated query defined by the user table, the username column and the context data fields." +
                    "<p>Specifying such a query is only necessary if the username cannot be used as primary key in the user table " +
                    "(this only if property \"user-name-resolve-query\" is specified).</p>" +
                    "<p><p>The query must be such that it returns one-column records one username (userid) per row.</p>" +
                    "Note that his query is used both when returning all user ids and when returning only matching user ids " +
                    "(filtered by the user). Thus, the query must be such that LIKE-clauses against context data columns work. " +
                    "This usually means that you must join the result with the user table (even if the user id is not read from the usertable) " +
                    "so the LIKE-clauses can access the context data of the user table. Failing to do so will result in runtime SQL syntax exceptions!</p>" +
                    "<p><b>Note:</b> If this property is specified, additional-iterator-clauses and the deleted flag is ignored." +
                    " They must be part of the query itself!</p>")
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String iteratorQuery;

    // Each entry's column is read from the found row into the context data container. Entries not
    // marked readonly-on-update are written back by makeCredentialPersistent, but only when the
    // in-memory container holds their name.
    @PluginListProperty(optional = true,
            description = "A list of context data items that are fetched and returned to the caller together with the credential.")
    @GroupProperty(groupIdentifier = "Context Data")
    private List<ContextDataItemConfig> contextDataItems;

    // Parsed in preprocessConfiguration into contextDataPreparedQueries. The results are only
    // read, never written back. They run before contextDataItems during a lookup, so a same-named
    // configured item overwrites them.
    @PluginListProperty(optional = true,
        description = "This selector allows to read context data from other tables by executing the specified query. " +
                "The selector of this configuration property specifies the name of the context data variable to be read. " +
                "The value of this configuration property may be empty (no effect) or any valid SQL query. You can use " +
                "the values of the user record (Record selected from table specified by property <code>user-table-name</code> " +
                "by user name) in the query as follows: <code>${xxx}</code> refers to the field (column) <code>xxx</code> " +
                "from the selected user record." +
                "<p/><b>Note</b>: These context data values are <b>read only</b>! When fetching credential records, the query " +
                "will be executed for each credential and the values will be added to the context data container. " +
                "Modified, new or deleted values will not be written when credential records are updated." +
                "<p/>Also note that context data fields defined in configuration property <code>context-data-columns</code> " +
                "override corresponding entries in this property." +
                "<p>Example:<br/>" +
                "<code>SELECT p.mobile_no FROM person p WHERE p.person_no = ${person_no}</code></p>"
    )
    @GroupProperty(groupIdentifier = "Context Data")
    private List<AdditionalContextData> additionalContextData;

    // When non-blank, appendColDeletedWhereClause adds a "= 0" test on this column to lookups, to
    // updates (through the shared where part) and to the generated iteration query.
    @StringProperty(optional = true, suggestedValues = "deleted",
            description = "The name of a binary column that marks a record as deleted. " +
                    "A record that has been marked as deleted is no more found by the persister." +
                    "<br/> " +
                    "<b>Note:</b> If a credential is deleted and this property is defined, the record " +
                    "is marked as deleted and not really removed from the database! " +
                    "If this property is not defined and a credential is deleted, the record is deleted from the database. " +
                    "The type of this column is either <code>CHAR</code> or <code>NUMBER</code>. " +
                    "The value \"0\" is treated as not deleted, any other value is treated as deleted."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colDeleted;

    // Read with getLong into the internal wrapper rather than into the CredentialBean. On write,
    // it is replaced by the value read plus one.
    @StringProperty(optional = true, suggestedValues = "rowVersionId",
            description = "Name of a database column containing a numerical version id that is automatically incremented " +
                    "by one when a record is changed." +
                    "<br/>Such a technical column is used by some applications or libraries (such as Hibernate) to implement " +
                    "optimistic locking." +
                    "<p>Note that this plugin still uses its own data-based optimistic locking mechanism. " +
                    "It just increments the value within a transaction in order to be compliant with other components' locking mechanisms.</p>" +
                    "<p>The column must be of an integer type. Usually a long type is used.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colVersionId;

    // Written with the time of the write whenever makeCredentialPersistent finds a difference;
    // null is passed as the stored value.
    @StringProperty(optional = true, suggestedValues = "rowUpdateDate",
            description = "Name of a database column with the date and time this record was modified. The timestamp " +
                    "is written by this plugin at the time the record is modified by this plugin." +
                    "<p>The type of the column must be compatible with a timestamp.</p>" +
                    "<p>Note that - if configured (see separate property) - user information may also be written to the " +
                    "database at the same time.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordModificationDate;

    // Receives recordModificationUser on each write that finds a difference, with null passed as
    // the stored value.
    @StringProperty(optional = true, suggestedValues = "rowUpdateUser",
            description = "Name of a database column with the name of the system that modified the record. " +
                    "The name is determined by configuration property \"record-modification-user\" and " +
                    "is written by this plugin at the time the record is modified by this plugin." +
                    "<p>Note that - if configured (see separate property) - the modification date may also be written to the " +
                    "database at the same time.</p>"
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordModificationUser;

    // The text written into colRecordModificationUser on each effective write.
    @StringProperty(optional = true, suggestedValues = "AirlockIAM",
            description = "Specifies a string (typically the name associated with the system using this plugin) that is " +
                    "written to the database fields specified by properties \"col-record-insertion-user\" and \"col-record-modification-user\" " +
                    "when this plugin creates or modifies a user record."
    )
    @GroupProperty(groupIdentifier = "Table and Columns")
      private String recordModificationUser;

    // ****************************** Internal fields, generated after reading configuration ******************************
    private boolean colCredentialDataIsStringType; // used to store the type of a binary data field found in the db
    // note: binary credential data can still be stored in string form

    private String[] colOtherCredentialsDeliveryTimestamp;
    // The search condition query with each ${name} replaced by '?'. It is null when no search
    // condition is configured, which disables that check during lookups.
    private String searchConditionPreparedQuery;
    // Row column names to bind to the placeholders of searchConditionPreparedQuery in placeholder
    // order: entry i binds parameter i + 1.
    private String[] searchConditionQueryVariableNames;
    // Maps an additional context data field name to its prepared query. A null value marks an
    // entry configured without a query, which lookups skip.
    private final Map<String, String> contextDataPreparedQueries = new HashMap<>();
    // Holds, under the same keys as contextDataPreparedQueries, the row columns to bind to each
    // query's placeholders in order.
    private final Map<String, String[]> contextDataQueryVariableNames = new HashMap<>();

    // Lombok @Builder generates a builder with one setter per parameter. The values are stored as
    // given, and the derived fields below are filled only by preprocessConfiguration. A
    // builder-made instance therefore has no split delivery columns, no search condition and empty
    // context query maps until that method is called.
    @Builder
    public DatabaseCredentialPersister(SqlDataSource sqlDataSource,
                                         String credentialTableName,
                                         String colUserName,
                                         String userNameResolveQuery,
                                         String colBinaryCredentialData,
                                         String colStringCredentialData,
                                         String colCredentialSerial,
                                         String colCredentialNotActiveAfter,
                                         String colCredentialNotActiveBefore,
                                         String colCredentialDeliveryDate,
                                         String colCredentialGenerationDate,
                                         String colNextBinaryCredentialData,
                                         String colNextStringCredentialData,
                                         String colNextCredentialSerial,
                                         String colNextCredentialNotActiveAfter,
                                         String colNextCredentialNotActiveBefore,
                                         String colNextCredentialDeliveryDate,
                                         String colNextCredentialGenerationDate,
                                         String colCredentialActive,
                                         String colOtherCredentialsDeliveryTimestamps,
                                         String colCredentialOrderedFlag,
                                         String colCredentialOrderedUser,
                                         String colCredentialOrderedDate,
                                         String additionalWhereClause,
                                         String searchConditionQuery,
                                         String additionalIteratorWhereClause,
                                         String iteratorQuery,
                                         List<ContextDataItemConfig> contextDataItems,
                                         List<AdditionalContextData> additionalContextData,
                                         String colDeleted,
                                         String colVersionId,
                                         String colRecordModificationDate,
                                         String colRecordModificationUser,
                                         String recordModificationUser)
    {
        this.sqlDataSource = sqlDataSource;
        this.credentialTableName = credentialTableName;
        this.colUserName = colUserName;
        this.userNameResolveQuery = userNameResolveQuery;
        this.colBinaryCredentialData = colBinaryCredentialData;
        this.colStringCredentialData = colStringCredentialData;
        this.colCredentialSerial = colCredentialSerial;
        this.colCredentialNotActiveAfter = colCredentialNotActiveAfter;
        this.colCredentialNotActiveBefore = colCredentialNotActiveBefore;
        this.colCredentialDeliveryDate = colCredentialDeliveryDate;
        this.colCredentialGenerationDate = colCredentialGenerationDate;
        this.colNextBinaryCredentialData = colNextBinaryCredentialData;
        this.colNextStringCredentialData = colNextStringCredentialData;
        this.colNextCredentialSerial = colNextCredentialSerial;
        this.colNextCredentialNotActiveAfter = colNextCredentialNotActiveAfter;
        this.colNextCredentialNotActiveBefore = colNextCredentialNotActiveBefore;
        this.colNextCredentialDeliveryDate = colNextCredentialDeliveryDate;
        this.colNextCredentialGenerationDate = colNextCredentialGenerationDate;
        this.colCredentialActive = colCredentialActive;
        this.colOtherCredentialsDeliveryTimestamps = colOtherCredentialsDeliveryTimestamps;
        this.colCredentialOrderedFlag = colCredentialOrderedFlag;
        this.colCredentialOrderedUser = colCredentialOrderedUser;
        this.colCredentialOrderedDate = colCredentialOrderedDate;
        this.additionalWhereClause = additionalWhereClause;
        this.searchConditionQuery = searchConditionQuery;
        this.additionalIteratorWhereClause = additionalIteratorWhereClause;
        this.iteratorQuery = iteratorQuery;
        this.contextDataItems = contextDataItems;
        this.additionalContextData = additionalContextData;
        this.colDeleted = colDeleted;
        this.colVersionId = colVersionId;
        this.colRecordModificationDate = colRecordModificationDate;
        this.colRecordModificationUser = colRecordModificationUser;
        this.recordModificationUser = recordModificationUser;
    }

    /**
     * Default constructor used when the plugin is instantiated from the configuration.
     */
    public DatabaseCredentialPersister() {}

    // Private accessors. The @Nullable ones return null for an unconfigured column, and callers
    // test for null to skip reading or to pass a null column name to the update helpers.
    private String getCredentialTableName () {
        return credentialTableName;
    }

    private String getColUserName() {
        return colUserName;
    }

    @Nullable
    private String getUserNameResolveQuery() {
        return userNameResolveQuery;
    }

    @Nullable
    private String getColBinaryCredentialData() {
        return colBinaryCredentialData;
    }

    @Nullable
    private String getColStringCredentialData() {
        return colStringCredentialData;
    }

    @Nullable
    private String getColCredentialSerial () {
        return colCredentialSerial;
    }

    @Nullable
    private String getColCredentialNotActiveAfter () {
        return colCredentialNotActiveAfter;
    }

    @Nullable
    private String getColCredentialNotActiveBefore () {
        return colCredentialNotActiveBefore;
    }

    @Nullable
    private String getColCredentialDeliveryDate () {
        return colCredentialDeliveryDate;
    }

    @Nullable
    private String getColCredentialGenerationDate () {
        return colCredentialGenerationDate;
    }

    @Nullable
    private String getColNextBinaryCredentialData() {
        return colNextBinaryCredentialData;
    }

    @Nullable
    private String getColNextStringCredentialData() {
        return colNextStringCredentialData;
    }

    @Nullable
    private String getColNextCredentialSerial () {
        return colNextCredentialSerial;
    }

    @Nullable
    private String getColNextCredentialNotActiveAfter () {
        return colNextCredentialNotActiveAfter;
    }

    @Nullable
    private String getColNextCredentialNotActiveBefore() {
        return colNextCredentialNotActiveBefore;
    }

    @Nullable
    private String getColNextCredentialDeliveryDate() {
        return colNextCredentialDeliveryDate;
    }

    @Nullable
    private String getColNextCredentialGenerationDate() {
        return colNextCredentialGenerationDate;
    }

    @Nullable
    private String getColCredentialActive() {
        return colCredentialActive;
    }

    @Nullable
    private String getColOtherCredentialsDeliveryTimestamps() {
        return colOtherCredentialsDeliveryTimestamps;
    }

    @Nullable
    private String getColCredentialOrderedFlag() {
        return colCredentialOrderedFlag;
    }

    @Nullable
    private String getColCredentialOrderedUser() {
        return colCredentialOrderedUser;
    }

    @Nullable
    private String getColCredentialOrderedDate() {
        return colCredentialOrderedDate;
    }

    @Nullable
    private String getIteratorQuery() {
        return iteratorQuery;
    }

    private List<AdditionalContextData> getAdditionalContextData() {
        return additionalContextData;
    }

    @Nullable
    private String getColVersionId() {
        return colVersionId;
    }

    @Nullable
    private String getColRecordModificationDate() {
        return colRecordModificationDate;
    }

    @Nullable
    private String getColRecordModificationUser() {
        return colRecordModificationUser;
    }

    @Nullable
    private String getRecordModificationUser() {
        return recordModificationUser;
    }

    // Reports the database type of the configured data source, so the base class gets it from the
    // same source that supplies connections.
    @Override
    protected DatabaseType getDbType() {
        return sqlDataSource.getDbType();
    }

    // Runs the internal lookup on its own read-only connection, which try-with-resources closes.
    // Only the bean is returned, and the row version id is dropped.
    @Override
    public CredentialBean getPersistentCredentialByUsername(String name) throws NotUniqueException, NotFoundException, PersisterException {
        // A null name is rejected before any connection is opened.
        if (name == null) {
            throw new IllegalArgumentException("username null");
        }

        try (Connection conn = sqlDataSource.getConnection()) {
            conn.setReadOnly(true); // for optimization: indicate that the connection will be read only
            return getPersistentCredentialByNameInternal(conn, name).getCredentialBean();
        } catch (SQLException e) {
            // Only SQL errors from getting, configuring or closing the connection arrive here.
            // Failures inside the lookup already surface as PersisterException, NotFoundException
            // or NotUniqueException.
            throw new PersisterException("Error while searching user with name \"" + name + "\" (getting connection from data source)", e);
        }
    }

    // Shared by reads and writes. It works on the caller's connection, so makeCredentialPersistent
    // re-reads inside its own transaction, and it returns the bean paired with the row's version
    // id. Zero rows or a rejecting search condition give NotFoundException, a second row gives
    // NotUniqueException, and an SQLException becomes a PersisterException naming the last step
    // begun.
    @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "we know that createPreparedSearchQuery is safe; we also know that queryUsedForContextData is safe")
    private CredentialBeanWithInternalData getPersistentCredentialByNameInternal(Connection conn, String username) throws NotUniqueException, NotFoundException, PersisterException {
        long startTime=System.currentTimeMillis();
        // Key resolution runs outside the try below, so its exceptions propagate without the
        // timing log in the catch blocks.
        String usernameToSearch = lookupUsernameByCustomQuery(conn, username, getUserNameResolveQuery());

        // Updated before each step, so that a wrapped SQLException reports which step was running
        // when it failed.
        String exceptionMessage="";

        try {
            String searchSql = createPreparedSearchQuery();
            exceptionMessage = "searching credential with username \"" + username + "\" with SQL statement \"" + searchSql + "\"";
            try (PreparedStatement st = conn.prepareStatement(searchSql)) {
                // Placeholder 1 is the only parameter and is bound to the resolved key. The name
                // passed in is used only in messages.
                st.setString(1, usernameToSearch);
                try (ResultSet rs = st.executeQuery()) {
                    // No row means either the key is unknown or the deleted filter or extra where
                    // clause excluded the record.
                    if (!rs.next()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("No credential record found for user " + username + " in " +
                                    (System.currentTimeMillis()-startTime) + " ms");
                        }
                        throw new NotFoundException("credential / user record not found with name \"" + username + "\"");
                    }

                    exceptionMessage = "reading user name from column \"" + getColUserName() + "\"";

                    // Checked before any column is mapped, so a rejected row costs no further
                    // queries.
                    if (searchConditionPreparedQuery != null && searchConditionQueryVariableNames != null) {
                        exceptionMessage = "executing search condition query with prepared statement \"" + searchConditionPreparedQuery + "\"";
                        try (PreparedStatement ps = conn.prepareStatement(searchConditionPreparedQuery)) {
                            for (int i = 0; i < searchConditionQueryVariableNames.length; i++) {
                                // Each referenced column is read from the found row with getObject
                                // and bound in order. For example, references [person_no,
                                // group_id] bind the row's person_no as parameter 1 and group_id
                                // as parameter 2.
                                ps.setObject(i + 1, rs.getObject(searchConditionQueryVariableNames[i]));
                            }
                            try (ResultSet searchConditionRs = ps.executeQuery()) {
                                // Only the first row of the condition query is inspected. Either
                                // no row or a first column read as false rejects the user.
                                if (!searchConditionRs.next()) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("DatabaseGenericCredentialPersister considers user with name \"" + username + "\" not found because: " +
                                                "Search condition query (" + searchConditionPreparedQuery + ") did not return a result");
                                    }
                                    throw new NotFoundException("User \"" + username + "\" exists in database but search condition query returns with no result" +
                                            " (see config property \"db-credential-persister.search-condition-query\")");
                                } else if (!BooleanPersistencyHelper.getBoolean(searchConditionRs, 1, false)) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("DatabaseGenericCredentialPersister considers user with name \"" + username + "\" not found because: " +
                                                "Search condition query (" + searchConditionPreparedQuery + ") returns FALSE");
                                    }
                                    throw new NotFoundException("User \"" + username + "\" exists in database but search condition query returns with FALSE" +
                                            " (see config property \"db-credential-persister.search-condition-query\")");
                                } else {
                                    // We expect that search condition query returns TRUE or 1. In all other cases
                                    // the user is considered "not found".
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("DatabaseGenericCredentialPersister considers user with name \"" + username + "\" found because: " +
                                                "Search condition query (" + searchConditionPreparedQuery + ") returns TRUE");
                                    }
                                }
                            }
                        }
                    }

                    // SQL query returns at most one line
                    CredentialBean.CredentialDataEncoding enc =
                            getColStringCredentialData() != null
                                    ? CredentialBean.CredentialDataEncoding.STRING
                                    : CredentialBean.CredentialDataEncoding.BINARY;
                    // The bean is created with the encoding chosen above: STRING only when the
                    // current string column is configured, otherwise BINARY, even when neither
                    // data column is configured.
                    CredentialBean credentialBean = new CredentialBeanImpl(enc);
                    // Without a configured column, setActive is not called.
                    if (getColCredentialActive()!=null) {
                        exceptionMessage = "reading credential-active flag from column \"" + getColCredentialActive() + "\"";
                        credentialBean.setActive(BooleanPersistencyHelper.getBoolean(rs, getColCredentialActive(), true));
                    }

                    // fill current credential data into credential bean
                    CredentialData current = readCredentialData(rs, username, startTime, getColumnSpecificationForCurrent());
                    // Both current and next may be null when readCredentialData judged the item a
                    // dummy.
                    credentialBean.setCurrent(current);

                    // fill next credential data into credential bean
                    CredentialData next = readCredentialData(rs, username, startTime, getColumnSpecificationForNext());
                    credentialBean.setNext(next);

                    // Dates are collected in configured column order, and nulls are dropped. With
                    // columns a and b where only b holds a date, the array has one element, b's
                    // date.
                    if (colOtherCredentialsDeliveryTimestamp != null && colOtherCredentialsDeliveryTimestamp.length > 0) {
                        List<Date> l = new ArrayList<>();
                        for (String colName : colOtherCredentialsDeliveryTimestamp) {
                            exceptionMessage = "reading delivery date/time of other credential from column \"" + colName + "\"";
                            Date date = getDatetime(rs, colName, null);
                            if (date != null) {
                                l.add(date);
                            }
                        }
                        credentialBean.setOtherCredentialsDeliveryDates(l.toArray(new Date[0]));
                    }

                    // Applied through getInitializedCurrent rather than the current variable,
                    // which may have been null when set above.
                    if (getColCredentialGenerationDate() != null) {
                        exceptionMessage = "reading credential generation date from column \"" + getColCredentialGenerationDate() + "\"";
                        Date date = getDatetime(rs, getColCredentialGenerationDate(), null);
                        if (date != null) {
                            credentialBean.getInitializedCurrent().setGenerationDate(date);
                        }
                    }

                    // The fallback passed to the helper is the bean's present flag value.
                    if (getColCredentialOrderedFlag() != null) {
                        exceptionMessage = "reading credential ordered flag from column \"" + getColCredentialOrderedFlag() + "\"";
                        credentialBean.setOrderCredentialFlag(BooleanPersistencyHelper.getBoolean(rs, getColCredentialOrderedFlag(),
                                credentialBean.getOrderCredentialFlag()));
                    }

                    // A SQL NULL gives a null order user.
                    if (getColCredentialOrderedUser() != null) {
                        exceptionMessage = "reading credential ordered user from column \"" + getColCredentialOrderedUser() + "\"";
                        credentialBean.setCredentialOrderUser(rs.getString(getColCredentialOrderedUser()));
                    }

                    if (getColCredentialOrderedDate() != null) {
                        exceptionMessage = "reading credential ordered date from column \"" + getColCredentialOrderedDate() + "\"";
                        Date date = getDatetime(rs, getColCredentialOrderedDate(), null);
                        if (date != null) {
                            credentialBean.setCredentialOrderDate(date);
                        }
                    }

                    // Stays null when no version column is configured. With one configured, a SQL
                    // NULL reads as 0, following JDBC getLong.
                    Long internalVersionId = null;
                    if (StringUtils.isNotBlank(getColVersionId())) {
                        internalVersionId = rs.getLong(getColVersionId()); // getLong cannot return null
                    }

                    // Each additional query runs once per lookup with placeholders bound from the
                    // found row. Iteration follows HashMap order, so these queries run in no fixed
                    // order.
                    if (!contextDataPreparedQueries.isEmpty()) {
                        for (Map.Entry<String, String> entry : contextDataPreparedQueries.entrySet()) {
                            String fieldName = entry.getKey();
                            String query = entry.getValue();
                            String[] values = contextDataQueryVariableNames.get(fieldName);
                            // Entries configured without a query were stored with a null value and
                            // are skipped here.
                            if (query == null) {
                                continue;
                            }
                            exceptionMessage = "executing additional context data query for field \"" + fieldName + "\" with prepared statement \"" + query + "\"";
                            try (PreparedStatement ps = conn.prepareStatement(query)) {
                                // values holds the row column names recorded for this field, and
                                // entry i binds parameter i + 1.
                                for (int i = 0; i < values.length; i++) {
                                    ps.setObject(i + 1, rs.getObject(values[i]));
                                }
                                try (ResultSet contextDataRs = ps.executeQuery()) {
                                    // Only the first row's first column is used, read as a string.
                                    // An empty result sets nothing for this field.
                                    if (contextDataRs.next()) {
                                        String data = contextDataRs.getString(1);
                                        credentialBean.setValueToContextData(fieldName, data);
                                    }
                                }
                            }
                        }
                    }

                    // initialize extra values for context data
                    for (ContextDataItemConfig contextDataItemConfig : contextDataItems) {
                        // Runs after the additional queries, so a configured item with the same
                        // context data name overwrites their value. A failing read is logged and
                        // skipped, so one bad mapping does not fail the whole lookup.
                        try {
                            Object value = getValueFromResultSet(rs, contextDataItemConfig);
                            credentialBean.setValueToContextData(contextDataItemConfig.getContextDataName(), value);
                        } catch (SQLException se) {
                            LOG.warn(LogTypes.DATABASE_ACCESS, "cannot retrieve value for column \"" + contextDataItemConfig.getDatabaseColumnName() +
                                    "\" in credential/user table \"" + getCredentialTableName() +
                                    "\" for context data container of user \"" + username + "\"", se);
                            // ignore missing values
                        }
                    }

                    // Checked only after every read from the first row, because advancing the
                    // cursor changes the row that the reads above would see.
                    if (rs.next()) {
                        throw new NotUniqueException("user not unique with name \"" + username + "\"");
                    }

                    LOG.debug("read credential infos from db: " + credentialBean.toString() );
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Getting credential infos for user " + username + " from DB took " + (System.currentTimeMillis() - startTime) + " ms");
                    }

                    // The version id travels beside the bean rather than inside it, and is set
                    // only after construction.
                    CredentialBeanWithInternalData result = new CredentialBeanWithInternalData(credentialBean);
                    result.setVersionId(internalVersionId);
                    return result;
                }
            }
        } catch (NotFoundException | NotUniqueException e) {
            // Not-found and not-unique results are logged with timing and rethrown unchanged,
            // never wrapped.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception getting credential info for user " + username +
                    " after " + (System.currentTimeMillis()-startTime) + " ms");
            }
            throw e;
        } catch (SQLException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception getting credential info for user " + username +
                                " after " + (System.currentTimeMillis()-startTime) + " ms");
            }
            // The message carries the step recorded last in exceptionMessage, together with the
            // original SQLException as cause.
            throw new PersisterException("Error while searching credential info with name \"" + username + "\" (" + exceptionMessage + ")", e);
        }
    }

    /**
     * Employed to read the credential data from the given database row.
     *
     * @param rs The result set to read the data from
     * @param username The username of the currently looked up user for error logging
     * @param startTime The start time of the search for credential data
     * @param columnSpec The column specification for the different credential data fields
     * @return The extracted credential data, or null if it should be considered empty for reading purposes
     * @throws PersisterException If something goes wrong while reading the credential data
     *
     * Note: Setters of {@link CredentialData} can store null values. Getters of {@link CredentialData}, though, will
     * return dummy instances in this case.
     */
    private CredentialData readCredentialData(final ResultSet rs, final String username, final long startTime, final ColumnSpecification columnSpec) throws PersisterException {
        // Builds one CredentialData from the columns named in columnSpec; a column left null in
        // the spec is simply not read. The same method serves current and next items, and it sets
        // the shared string-type flag whenever a binary column is read.
        String exceptionMessage = null;
        CredentialData current = new CredentialData();

        try {
            if (columnSpec.getColumnBinaryData() != null) {
                exceptionMessage = "reading binary credential data from column \"" + columnSpec.getColumnBinaryData() + "\"";
                Object credData = rs.getObject(columnSpec.getColumnBinaryData());
                byte[] binaryCredentialData;
                // When the column comes back as text, each character is taken as one byte, including
                // bytes up to U+0020 at either end. The flag records this so persistCredentialData
                // writes binary data back in string form. The flag is an instance field shared by
                // all lookups and by both current and next columns, so it reflects the binary
                // column read most recently.
                if (credData instanceof String) {
                    binaryCredentialData = ((String) credData).getBytes(BINARY_CRED_DATA_ENCODING);
                    colCredentialDataIsStringType = true;
                } else { // should be a binary type
                    // Any non-String value goes to getByteArray with null as its fallback, so a
                    // SQL NULL binary column can still produce an item with no data.
                    binaryCredentialData = getByteArray(credData, null); // can throw SQLException
                    colCredentialDataIsStringType = false;
                }
                current.setData(binaryCredentialData);
            }
            // Runs after the binary read, so when both columns are named, the string value is the
            // data that is kept.
            if (columnSpec.getColumnStringData() != null) {
                exceptionMessage = "reading string type credential data from column \"" + columnSpec.getColumnStringData() + "\"";
                current.setData(rs.getString(columnSpec.getColumnStringData()));
            }
            if (columnSpec.getColumnSerialNumber() != null) {
                exceptionMessage = "reading credential serial from column \"" + columnSpec.getColumnSerialNumber() + "\"";
                current.setSerialNumber(rs.getString(columnSpec.getColumnSerialNumber()));
            }
            // The range is built and stored even when neither validity column is configured.
            DateRange.DateRangeBuilder validityRange = DateRange.builder();
            if (columnSpec.getColumnNotActiveAfter() != null) {
                exceptionMessage = "reading credential-not-active-after date from column \"" + columnSpec.getColumnNotActiveAfter() + "\"";
                Date lastValidDate = getDatetime(rs, columnSpec.getColumnNotActiveAfter(), null);
                validityRange.setToInstant(Dates.toInstant(lastValidDate));
            }
            if (columnSpec.getColumnNotActiveBefore() != null) {
                exceptionMessage = "reading credential-not-active-before date from column \"" + columnSpec.getColumnNotActiveBefore() + "\"";
                Date firstValidDate = getDatetime(rs, columnSpec.getColumnNotActiveBefore(), null);
                validityRange.setFromInstant(Dates.toInstant(firstValidDate));
            }
            current.setValidityRange(validityRange.build());

            if (columnSpec.getColumnDeliveryDate() != null) {
                exceptionMessage = "reading credential delivery timestamp from column \"" + columnSpec.getColumnDeliveryDate() + "\"";
                Date date = getDatetime(rs, columnSpec.getColumnDeliveryDate(), null);
                // Null timestamps are skipped, so the item keeps whatever delivery date it started
                // with.
                if (date != null) {
                    current.setDeliveryDate(date);
                }
            }

            if (columnSpec.getColumnGenerationDate() != null) {
                exceptionMessage = "reading credential generation timestamp from column \"" + columnSpec.getColumnGenerationDate() + "\"";
                Date date = getDatetime(rs, columnSpec.getColumnGenerationDate(), null);
                if (date != null) {
                    current.setGenerationDate(date);
                }
            }
        } catch (SQLException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception getting credential info for user " + username +
                        " after " + (System.currentTimeMillis()-startTime) + " ms");
            }
            throw new PersisterException("Error while searching credential info with name \"" + username + "\" (" + exceptionMessage + ")", e);
        }

        // Returning null lets the caller store no item at all, and persistCredentialData treats a
        // null side as an empty item.
        if (current.isDummy()) { // data read from the DB may be incomplete, e.g. delivery date or generation date may be null
            return null;
        } else {
            return current;
        }
    }

    // Writes an in-memory bean back in one transaction. It re-reads the stored row on the same
    // connection and compares the two. When they differ, it issues column updates followed by
    // version and modification stamps, then commits. Every failure path attempts a rollback.
    // NotFoundException and NotUniqueException are rethrown as they are, and anything else is
    // wrapped in PersisterException.
    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", justification = "We cannot know all exceptions generated by third party implementations")
    @Override
    public void makeCredentialPersistent(String uid, CredentialBean credInMemory) throws NotFoundException, NotUniqueException, PersisterException {
        long startTime=System.currentTimeMillis();

        // Both arguments are checked before a connection is taken.
        if (uid == null) {
            throw new IllegalArgumentException("usernamenull");
        } else if (credInMemory == null) {
            throw new IllegalArgumentException("credimmemorynull");
        }

        // Set only while context data is saved. Other failures carry the message of their own
        // exception.
        String exceptionMessage = "";

        // Declared outside the try so the catch blocks can roll back and the finally block can
        // close it.
        Connection conn = null;
        try {
            conn = sqlDataSource.getConnection();
            conn.setReadOnly(false);
            // Turning off auto-commit groups the re-read and every update below into one
            // transaction, ended by commit or rollback.
            conn.setAutoCommit(false);
            String logMessagePrefix = "";

            // The stored state is read through this same connection inside the transaction. Its
            // version id is needed for the increment below.
            CredentialBeanWithInternalData internalCredOnDb = getPersistentCredentialByNameInternal(conn, uid); // throws NotFoundException, NotUniqueException, PersisterException
            CredentialBean credOnDb = internalCredOnDb.getCredentialBean();

            // When equal, nothing is written and commit is never called; finally still closes the
            // connection.
            if (credInMemory.equals(credOnDb)) {
                // this just prevents creating version ids on db even if nothing changed.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("makeCredentialPersistent() - nothing to do, credential in memory is equal to db: " + credInMemory.toString());
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("makeCredentialPersistent() - updating from memory: " + credInMemory.toString() + ", to db: " + credOnDb.toString());
                }

                // The key is resolved again here. It is the value each update binds to the where
                // part's placeholder.
                String userPrimaryKey = lookupUsernameByCustomQuery(conn, uid, getUserNameResolveQuery());

                // first save credential bean
                LOG.debug("saving credential info to db: credential on db is " + credOnDb.toString() +
                    "  -- credential info to be saved is " + credInMemory.toString());

                // Order-related and active fields come first. Each helper gets the table, the
                // column (null when not configured), the shared where part, the stored value, the
                // in-memory value and the key.
                super.updateBooleanValue(conn, getCredentialTableName(), getColCredentialOrderedFlag(),
                    getPreparedWherePart(), credOnDb.getOrderCredentialFlag(), credInMemory.getOrderCredentialFlag(),
                    logMessagePrefix, userPrimaryKey);
                super.updateStringValue(conn, getCredentialTableName(), getColCredentialOrderedUser(),
                    getPreparedWherePart(), credOnDb.getCredentialOrderUser(), credInMemory.getCredentialOrderUser(),
                    logMessagePrefix, false, userPrimaryKey);
                super.updateDatetimeValue(conn, getCredentialTableName(), getColCredentialOrderedDate(),
                    getPreparedWherePart(), credOnDb.getCredentialOrderDate(), credInMemory.getCredentialOrderDate(),
                    logMessagePrefix, userPrimaryKey);
                super.updateBooleanValue(conn, getCredentialTableName(), getColCredentialActive(),
                        getPreparedWherePart(), credOnDb.isActive(), credInMemory.isActive(),
                        logMessagePrefix, userPrimaryKey);

                // The current item uses getInitializedCurrent on both sides, while the next item
                // uses getNext, which can be null. persistCredentialData copes with one null side.
                CredentialData currentCredInMem = credInMemory.getInitializedCurrent();
                CredentialData currentCredInDb = credOnDb.getInitializedCurrent();
                persistCredentialData(uid, startTime, conn, userPrimaryKey, currentCredInMem, currentCredInDb, getColumnSpecificationForCurrent(), logMessagePrefix);

                CredentialData nextCredInMem = credInMemory.getNext();
                CredentialData nextCredInDb = credOnDb.getNext();
                persistCredentialData(uid, startTime, conn, userPrimaryKey, nextCredInMem, nextCredInDb, getColumnSpecificationForNext(), logMessagePrefix);

                // save context data
                for (ContextDataItemConfig contextDataItem : contextDataItems) {
                    // Only writable items whose name is present in the in-memory container are
                    // written. Additional context data is never written back.
                    if (!contextDataItem.isReadonlyOnUpdate()) {
                        String contextDataName = contextDataItem.getContextDataName();
                        if (credInMemory.getContextDataContainer().containsKey(contextDataName)) {
                            String columnName = contextDataItem.getDatabaseColumnName();
                            Object valueOnDb = credOnDb.getContextDataContainer().get(contextDataName);
                            Object valueInMemory = credInMemory.getContextDataContainer().get(contextDataName);
                            exceptionMessage = "checking if context data field needs to be updated: \"" + contextDataName + "\"";
                            super.updateObjectValue(conn, getCredentialTableName(), columnName, getPreparedWherePart(),
                                    valueOnDb, valueInMemory, logMessagePrefix, false, userPrimaryKey);
                        }
                    }
                }

                // Worked example: a stored version of 7 gives 8, while a null stored version (no
                // version column configured) gives 2.
                long newVersionId = (internalCredOnDb.getVersionId() == null ? 1 : internalCredOnDb.getVersionId()) + 1;
                super.updateLongValue(conn, getCredentialTableName(), getColVersionId(), getPreparedWherePart(), internalCredOnDb.getVersionId(), newVersionId, logMessagePrefix, userPrimaryKey);
                // Modification user and date pass null as the stored value, and the date is the
                // current time of this write.
                super.updateStringValue(conn, getCredentialTableName(), getColRecordModificationUser(), getPreparedWherePart(), null, getRecordModificationUser(), logMessagePrefix, false, userPrimaryKey);
                super.updateDatetimeValue(conn, getCredentialTableName(), getColRecordModificationDate(), getPreparedWherePart(), null, new Date(), logMessagePrefix, userPrimaryKey);

                // Commit happens only after every update above has returned.
                conn.commit();
                LOG.debug("Committed updates for credential for user " + uid);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Committing credential info for user " + uid + " to DB took " +
                        (System.currentTimeMillis()-startTime) + " ms");
                }
            } // not equal
        } catch (NotFoundException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception saving credential info for user  " + uid + " to DB after " +
                    (System.currentTimeMillis()-startTime) + " ms.");
            }
            // conn is already assigned when this exception can arise, because it comes from the
            // re-read after getConnection.
            try {
                if (!conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                // A failed rollback replaces the original exception, whose text is kept in the new
                // message.
                throw new PersisterException("Error while rolling back transaction because handling another " +
                    "exception (The original exception I tried to handle was: " +
                    e.toString() + ")", se);
            }
            throw e;
        } catch (NotUniqueException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception saving credential info for user  " + uid + " to DB after " +
                    (System.currentTimeMillis()-startTime) + " ms.", e);
            }
            // Same rollback-then-rethrow handling as for NotFoundException.
            try {
                if (!conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                throw new PersisterException("Error while rolling back transaction because handling another " +
                    "exception (The original exception I tried to handle was: " +
                    e.toString() + ")", se);
            }
            throw e;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception saving credential info for user  " + uid + " to DB after " +
                    (System.currentTimeMillis()-startTime) + " ms.", e);
            }
            try {
                // conn can be null here when getConnection itself threw.
                if (conn != null && !conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                throw new PersisterException("Error while rolling back transaction because handling another " +
                    "exception (The original exception I tried to handle was: " +
                    e.toString() + ")", se);
            }

            // Any other exception is wrapped here, including a PersisterException already raised
            // by persistCredentialData. The message includes the context-data step if one was
            // recorded.
            throw new PersisterException("Error while searching or updating credential info for user \"" + uid + "\" (" + exceptionMessage + ")", e);
        } finally {
            // Close failures are logged at debug and swallowed, so they do not replace the
            // method's outcome.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOG.debug("Error closing connection " + conn + ": " + e.getMessage() + " - ignoring.");
                }
            }
        }
    }

    // Built fresh on each call from the current-item column properties. The same spec drives both
    // readCredentialData and persistCredentialData.
    private ColumnSpecification getColumnSpecificationForCurrent() {
        return ColumnSpecification.builder()
                .columnBinaryData(getColBinaryCredentialData())
                .columnStringData(getColStringCredentialData())
                .columnDeliveryDate(getColCredentialDeliveryDate())
                .columnGenerationDate(getColCredentialGenerationDate())
                .columnNotActiveBefore(getColCredentialNotActiveBefore())
                .columnNotActiveAfter(getColCredentialNotActiveAfter())
                .columnSerialNumber(getColCredentialSerial())
                .build();
    }

    // Next-item counterpart of getColumnSpecificationForCurrent, built from the colNext*
    // properties.
    private ColumnSpecification getColumnSpecificationForNext() {
        return ColumnSpecification.builder()
                .columnBinaryData(getColNextBinaryCredentialData())
                .columnStringData(getColNextStringCredentialData())
                .columnDeliveryDate(getColNextCredentialDeliveryDate())
                .columnGenerationDate(getColNextCredentialGenerationDate())
                .columnNotActiveBefore(getColNextCredentialNotActiveBefore())
                .columnNotActiveAfter(getColNextCredentialNotActiveAfter())
                .columnSerialNumber(getColNextCredentialSerial())
                .build();
    }

    // Immutable bundle of column names, generated by Lombok @Value and @Builder, that lets the
    // read and write paths handle current and next items with one code path. Any field may be null
    // to mean the column is not configured.
    @Value
    @Builder
    private static class ColumnSpecification {
        String columnDeliveryDate;
        String columnGenerationDate;
        String columnBinaryData;
        String columnStringData;
        String columnSerialNumber;
        String columnNotActiveBefore;
        String columnNotActiveAfter;
    }

    // Writes one credential item's columns. It passes the stored and in-memory values to the
    // base-class update helpers, then writes either the binary or the string data column, chosen
    // by the in-memory item's encoding.
    private void persistCredentialData(final String uid, final long startTime, final Connection conn, final String userPrimaryKey,
                                       CredentialData credInMem, CredentialData credInDb, final ColumnSpecification columnSpec, final String logMessagePrefix) throws PersisterException {
        // The same reference, including both null, means there is nothing to write. Otherwise a
        // null side is replaced by an empty item so its getters can be called. When both sides are
        // non-null, neither is replaced.
        if (credInMem == credInDb) {
            return;
        } else if (credInMem == null) {
            credInMem = new CredentialData();
        } else if (credInDb == null) {
            credInDb = new CredentialData();
        }

        try {
            super.updateDatetimeValue(conn, getCredentialTableName(), columnSpec.getColumnDeliveryDate(), getPreparedWherePart(),
                    credInDb.getDeliveryDate(), credInMem.getDeliveryDate(), logMessagePrefix, userPrimaryKey);
            super.updateDatetimeValue(conn, getCredentialTableName(), columnSpec.getColumnGenerationDate(), getPreparedWherePart(),
                    credInDb.getGenerationDate(), credInMem.getGenerationDate(), logMessagePrefix, userPrimaryKey);
            super.updateDatetimeValue(conn, getCredentialTableName(), columnSpec.getColumnNotActiveBefore(), getPreparedWherePart(),
                    credInDb.getValidityRange().getFromDate(), credInMem.getValidityRange().getFromDate(), logMessagePrefix, userPrimaryKey);
            super.updateDatetimeValue(conn, getCredentialTableName(), columnSpec.getColumnNotActiveAfter(), getPreparedWherePart(),
                    credInDb.getValidityRange().getToDate(), credInMem.getValidityRange().getToDate(), logMessagePrefix, userPrimaryKey);

            // write binary credential data as binary data to the db OR
            // write string credential data as string to the db
            if (credInMem.getEncoding() == CredentialBean.CredentialDataEncoding.BINARY) {
                // Only one of the two data columns is written per call. The shared string-type
                // flag from the latest read decides how the bytes are sent.
                super.updateBinaryValue(conn, getCredentialTableName(), columnSpec.getColumnBinaryData(), getPreparedWherePart(),
                        credInDb.getBinaryData(), credInMem.getBinaryData(), logMessagePrefix, colCredentialDataIsStringType, true, userPrimaryKey);
            } else {
                super.updateStringValue(conn, getCredentialTableName(), columnSpec.getColumnStringData(), getPreparedWherePart(),
                        credInDb.getStringData(), credInMem.getStringData(), logMessagePrefix, true, userPrimaryKey);
            }
            // The serial column is written whichever data encoding was used.
            super.updateStringValue(conn, getCredentialTableName(), columnSpec.getColumnSerialNumber(), getPreparedWherePart(),
                    credInDb.getSerialNumber(), credInMem.getSerialNumber(), logMessagePrefix, false, userPrimaryKey);
        } catch (PersisterException e) {
            String exceptionMessage = e.getMessage();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception saving credential info for user  " + uid + " to DB after " +
                        (System.currentTimeMillis()-startTime) + " ms.", e);
            }
            // Rolls back here before rethrowing. The generic handler in makeCredentialPersistent
            // will then attempt its own rollback and wrap this exception again.
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                throw new PersisterException("Error while rolling back transaction because handling another " +
                        "exception (The original exception I tried to handle was: " +
                        e.toString() + ")", se);
            }

            // The message of the caught exception is embedded, so the outer wrapper still shows
            // which column update failed.
            throw new PersisterException("Error while searching or updating credential info for user \"" + uid + "\" (" + exceptionMessage + ")", e);
        }
    }

    // SELECT * makes every column referenced by context data items, search condition or additional
    // queries available in the fetched row.
    private String createPreparedSearchQuery() {
        return "SELECT * FROM " + getCredentialTableName() + getPreparedWherePart();
    }

    // Shared by the lookup SELECT and every update, so reads and writes use the same filter; it is
    // rebuilt on each call from the current configuration. Only one '?' is produced here.
    private String getPreparedWherePart() {
        StringBuilder res = new StringBuilder(" WHERE ")
                .append(getColUserName()).append(" = ?");
        // The deleted filter is appended before the additional clause.
        appendColDeletedWhereClause(res);
        appendWhereClause(res, additionalWhereClause);
        return res.toString();
    }

    /**
     * Supplements the process of reading in the configuration.
     *
     * @throws InitializeException If preprocessing the configuration fails
     */
    @AfterConfigActivation
    void preprocessConfiguration() throws InitializeException {
        long startTime=System.currentTimeMillis();

        // Example: " password_delivery , ,iak_delivery" yields [password_delivery, iak_delivery].
        // Each token is trimmed, and tokens that are empty after trimming are dropped.
        if (getColOtherCredentialsDeliveryTimestamps() != null) {
            StringTokenizer st = new StringTokenizer(getColOtherCredentialsDeliveryTimestamps(), ",");
            List<String> l = new ArrayList<>();
            while (st.hasMoreTokens()) {
                String t = st.nextToken().trim();
                if (!"".equals(t)) {
                    l.add(t);
                }
            }
            colOtherCredentialsDeliveryTimestamp = l.toArray(new String[0]);
        } else {
            // Null when not configured, and lookups then skip the other-delivery-dates step.
            colOtherCredentialsDeliveryTimestamp=(String[])null;
        }

        // A null query clears both derived fields, which turns the lookup check off.
        if (searchConditionQuery == null) {
            searchConditionQueryVariableNames=null;
            searchConditionPreparedQuery=null;
        } else {
            // parse search condition query
            try {
                // The parser's result is read as alternating SQL text at even indices and
                // referenced names at odd indices. For a token array ["... WHERE p.person_no = ",
                // "person_no", ""], the prepared query becomes the first text plus '?', and the
                // name list becomes [person_no].
                String[] tokens = parseSqlQueryWithReferences(searchConditionQuery); // throws ParseException

                if (tokens.length > 0) {
                    searchConditionPreparedQuery = tokens[0];
                }
                // Each later text token is appended after a '?', which stands for the reference
                // that precedes it.
                for (int index = 2; index < tokens.length; index += 2) {
                    searchConditionPreparedQuery += "?";
                    searchConditionPreparedQuery += tokens[index];
                }

                // (length - 1) / 2 names: 3 tokens give 1 name, and 5 tokens give 2.
                searchConditionQueryVariableNames = new String[(tokens.length - 1) / 2];
                for (int i=0; i<searchConditionQueryVariableNames.length; i++) {
                    searchConditionQueryVariableNames[i] = tokens[1 + (i * 2)];
                }
            } catch (ParseException e) {
                throw new InitializeException("Cannot parse search condition query specified by configuration property \"DBUserPersister.search-condition-query\": \"" + searchConditionQuery + "\"", e);
            }
        }

        // Cleared first, so a repeated activation does not keep entries from an earlier
        // configuration.
        contextDataPreparedQueries.clear();
        contextDataQueryVariableNames.clear();
        for (AdditionalContextData cdElem : getAdditionalContextData()) {
            String contextDataField = cdElem.getName();
            String query = cdElem.getQuery();

            // A null query is still recorded under its name, with null values, so lookups can
            // recognise and skip it.
            if (query == null) {
                contextDataPreparedQueries.put(contextDataField, null);
                contextDataQueryVariableNames.put(contextDataField, null);
                continue;
            }

            // Surrounding double quotes are removed: "\"SELECT 1\"" becomes SELECT 1.
            if (query.startsWith("\"") && query.endsWith("\"")) {
                // strip surrounding quotes
                query = query.substring(1, query.length() - 1);
            }

            try {
                String[] tokens = parseSqlQueryWithReferences(query); // throws ParseException
                // Same alternating-token handling as for the search condition query.
                StringBuilder preparedQuery = new StringBuilder(tokens[0]);
                for (int index = 2; index < tokens.length; index += 2) {
                    preparedQuery.append('?').append(tokens[index]);
                }

                String vars[] = new String[(tokens.length - 1) / 2];
                for (int i = 0; i < vars.length; i++) {
                    vars[i] = tokens[1 + (i * 2)];
                }

                // Stored by field name, so a repeated name replaces the entry configured before
                // it.
                contextDataPreparedQueries.put(contextDataField, preparedQuery.toString());
                contextDataQueryVariableNames.put(contextDataField, vars);
            } catch (ParseException e) {
                throw new InitializeException("Cannot parse additional context data query: \"" + query + "\" from: \"database-credential-persister.additional-context-data\"", e);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Preprocessed configuration in "+(System.currentTimeMillis()-startTime)+" ms");
        }
    }

    // Lists user ids with one plain Statement. It runs the custom iterator query when that is
    // non-blank, or otherwise a generated SELECT of the username column with the deleted filter
    // and the iterator where clause. Each row's first column is trimmed and added in result order.
    @Override
    @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "we know that the search query is safe from injection")
    public List<String> getAllUserIds() throws PersisterException {
        try (Connection conn = sqlDataSource.getConnection()) {
            // Marked read-only, as in the single-user lookup.
            conn.setReadOnly(true); // for optimization: indicate that the connection will be read only

            // The capacity of 1000 only pre-sizes the list, and it grows as needed.
            List<String> res = new ArrayList<>(1000);

            long startTime=System.currentTimeMillis();
            String exceptionMessage = "";

            try {
                StringBuilder searchSql;
                if (StringUtils.isNotBlank(getIteratorQuery())) {
                    searchSql = new StringBuilder(getIteratorQuery());
                } else {
                    searchSql = new StringBuilder("SELECT ");
                    searchSql.append(getColUserName());
                    searchSql.append(" FROM ");
                    searchSql.append(getCredentialTableName());

                    // The deleted filter comes before the iterator where clause.
                    appendColDeletedWhereClause(searchSql);
                    appendWhereClause(searchSql, additionalIteratorWhereClause);
                }
                exceptionMessage = "listing users or credential records with SQL statement \"" + searchSql + "\"";
                // No parameters are bound, so the query runs exactly as assembled.
                try (Statement st = conn.createStatement();
                     ResultSet rs = st.executeQuery(searchSql.toString())) {
                    while (rs.next()) {
                        exceptionMessage = "reading user name from column \"" + getColUserName() + "\"";
                        // Column 1 is read regardless of its name, so a custom query must return
                        // the id as its first column.
                        String userName = rs.getString(1).trim();
                        res.add(userName);
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Listing user uids took " + (System.currentTimeMillis() - startTime) + " ms");
                    }

                    return res;
                }
            } catch (SQLException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Caught exception listing user uids after " +
                            (System.currentTimeMillis() - startTime) + " ms");
                }
                // Errors while running the query or reading rows carry the step recorded last.
                throw new PersisterException("Error while listing user uids with (" + exceptionMessage + ")", e);
            }
        } catch (SQLException e) {
            // Errors from getting or closing the connection are reported separately from query
            // errors.
            throw new PersisterException("Error while getting or closing database connection.", e);
        }
    }

    // Adds the deleted test only for a non-blank column. appendAndOrWhere supplies the connector
    // first, because this method is used both on the lookup where part and on the bare iteration
    // SELECT.
    private void appendColDeletedWhereClause(StringBuilder searchSql) {
        if (StringUtils.isNotBlank(colDeleted)) {
            appendAndOrWhere(searchSql);
            searchSql.append(colDeleted).append(" = 0");
        }
    }

    // Pairs a fetched bean with its row version id, so makeCredentialPersistent can compute the
    // next version without that value living in the CredentialBean.
    private static class CredentialBeanWithInternalData {
        private final CredentialBean cred;

        /**
         * Null when no version column is configured, and set by the lookup after construction.
         */
        private Long versionId;

        public CredentialBeanWithInternalData(CredentialBean bean) {
            this.cred = bean;
        }

        public CredentialBean getCredentialBean() {
            return cred;
        }

        public Long getVersionId() {
            return versionId;
        }

        public void setVersionId(Long versionId) {
            this.versionId = versionId;
        }
    }
}
