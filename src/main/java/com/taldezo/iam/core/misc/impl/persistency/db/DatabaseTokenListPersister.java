/*
 * Loads and saves one user's token list record from a single relational table through JDBC, and
 * lists the ids of all such users. A read resolves the row key with the base-class helper
 * lookupUsernameByCustomQuery, runs one SELECT with the username predicate and any extra where
 * clause, and copies each configured column into a SimpleTokenUserStructure. A save opens a write
 * connection with auto-commit off and re-reads the row in that transaction as the baseline. It
 * then passes each configured column's stored and in-memory values to base-class update helpers,
 * writes the version and audit columns, and commits, rolling back on any exception. Reads also
 * record in two instance fields whether each token list column came back as a string, and later
 * saves encode that column the same way. initialize must run after configuration so the
 * other-credential columns are known.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.misc.impl.persistency.SimpleTokenUserStructure;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.TokenListIterator;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.tanserver.core.HashedTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TokenListHasher;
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
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Highly configurable persister using a relational database as repository for token lists. The database is accessed via
 * JDBC. It fetches the data of a user by directly executing a prepared statement. Making changes persistent is achieved
 * by multiple update statement executions on the token list record within a transaction.
 * <br/>
 * This plug-in allows you to specify extra where clauses and search filters to select the set of users.
 * <h4>How this plug-in finds a user record</h4>
 * There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user
 * data.
 * The user record is always fetched using a select statement given a primary key and applying the configured filters
 * (additional where clause).
 * The two variants differ in how the primary key is determined:
 * <ol>
 * <li>
 * The primary key for selecting the user record is the username itself.
 * This is by far the most common and most efficient method to obtain user data.
 * </li>
 * <li>
 * The primary key is determined by a separate query including the username.
 * The query can be configured. <br>
 * This way of selecting the user record is more flexible but results in an additional select statement.
 * </li>
 * </ol>
 *
 * <h4>Estimate for the Length of the Token List Database Field</h4>
 * The length of the encoded token hash list depends mainly on the number of unused tokens in the list,
 * the used hash function and the encoding of the list.
 * <p/>
 * Here is an example using the SHA1PasswordHash as hashfunction (which produces 40 bytes for each token) together
 * with the hashed token list encoding used by this persister implementation
 * (actually it is the encoding provided by {@code TokenListHasher#hashedTokenListToBytes(HashedTokenList)} ):
 * <br/>
 * Each unused token uses 40 bytes for the hash value, 4 bytes for the index and 4 bytes for the length of the hash value,
 * thus 48 bytes. Due to the nature of the hash function, this figures are independent of the length of the tokens.
 * <br/>
 * Additionally the encoded list holds the number of the tokens (when the list was new) in 4 bytes, the
 * length of the identification string in 4 bytes, the identification string of arbitrary length and the
 * generation timestamp in 8 bytes. This makes another 16 bytes excluding the identification string.
 * <br/>
 * If the list has 100 tokens and the identification string is 20 bytes at most, this makes 100 * 48 + 16 + 20 = 4836 bytes.
 */
@Plugin(description = "Highly configurable persister using a relational database as repository for token lists. "
        + "The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. "
        + "Making changes persistent is achieved by multiple update statement executions on the token list record "
        + "within a transaction."
        + "<br/>This plug-in allows you to specify extra where clauses and search filters to select the set of users."
        + "<h4>How this plug-in finds a user record</h4>"
        + "There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. "
        + "The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). "
        + "The two variants differ in how the primary key is determined:" +
        "<ol>" +
        "  <li>" +
        "    The primary key for selecting the user record is the username itself. " +
        "This is by far the most common and most efficient method to obtain user data." +
        "  </li>" +
        "  <li>" +
        "    The primary key is determined by a separate query including the username. " +
        "The query can be configured. " +
        "    This way of selecting the user record is more flexible but results in an additional select statement." +
        "  </li>" +
        "</ol>" +
        "<h4>Estimate for the Length of the Token List Database Field</h4> " +
        "The length of the encoded token hash list depends mainly on the number of unused tokens in the list, " +
        "the used hash function and the encoding of the list." +
        "<p/> " +
        "Here is an example using the SHA1PasswordHash as hashfunction (which produces 40 bytes for each token) together " +
        "with the hashed token list encoding used by this persister implementation " +
        "(actually it is the encoding provided by <code>TokenListHasher#hashedTokenListToBytes(HashedTokenList)</code> ):" +
        "<br/> " +
        "Each unused token uses 40 bytes for the hash value, 4 bytes for the index and 4 bytes for the length of the hash value, " +
        "thus 48 bytes. Due to the nature of the hash function, this figures are independent of the length of the tokens." +
        "<br/> " +
        "Additionally the encoded list holds the number of the tokens (when the list was new) in 4 bytes, the " +
        "length of the identification string in 4 bytes, the identification string of arbitrary length and the " +
        "generation timestamp in 8 bytes. This makes another 16 bytes excluding the identification string." +
        "<br/> " +
        "If the list has 100 tokens and the identification string is 20 bytes at most, this makes 100 * 48 + 16 + 20 = 4836 bytes. ")
@Groups(groupSequence = {
        "Basic Settings",
        "Data Selection and Defaults",
        "Table and Columns",
        "Context Data"
},
        openGroups = {
        "Basic Settings", "Data Selection and Defaults"
})
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
@NoArgsConstructor
public class DatabaseTokenListPersister extends DatabasePersisterBase implements TokenListPersister, TokenListIterator {
    
    // Used for debug timings of reads, saves and listings, and for warnings when a context data
    // column cannot be read.
    private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseTokenListPersister.class);
    
    // ISO-8859-1 maps each byte value 0 to 255 to exactly one char and back, so encoded token list
    // bytes survive a round trip through a character column unchanged. The read path and
    // updateTokenListValue must both use this same charset.
    private static final Charset TOKEN_HASHES_CHARSET = StandardCharsets.ISO_8859_1;
    
    
    // Serves as the connection source through getDataSource and as the source of the database type
    // for the base class through getDbType.
    @PluginProperty(description = "Defines how connections to the database are obtained.",
            optional = false, displayName = "SQL Data Source")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;
    
    // Concatenated as is into every SELECT and UPDATE this class builds, so it must be a valid
    // table reference for the target database.
    @StringProperty(suggestedValues = {"medusa_user"}, optional = false, description = "The name of the database table containing the token lists (and often also user data).")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String tokenListTableName;
    
    // Used in getPreparedWherePart as the only bound predicate of every search and update. It is
    // also the column whose trimmed value becomes the structure's uid, and the single column
    // selected by the generated listing query.
    @StringProperty(suggestedValues = {"username"}, optional = false, description = "The name of the database column with the username. "
            + "This column is used to search the token list given the user's name.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;
    
    // Handed with the uid to the base-class lookupUsernameByCustomQuery on every read and save.
    // Whatever that call returns is bound to the placeholder of the username predicate.
    @StringProperty(exampleValues = {"SELECT u.id FROM user u, person p WHERE p.id = u.person_id and p.contractId = ?"},
            optional = true, description = "An SQL query that returns a primary key for the user table "
            + "given the user name.<br/>"
            + "Such a query is useful if the username (used on the login page) is not part of the user table.<br/>"
            + "The query must be such that - given the username - it returns one value that "
            + "can be used as primary key in the user table. The query must contain one question mark (?) which will be "
            + "substituted by the username (a string)."
            + "<br/><p>If the query returns no records, it results in the user not being found.<br/>"
            + "If the query returns more than one record, it results in the username being ambiguous.</p>"
            + "<p>If this property is not defined, the username itself is used as primary key in the user table "
            + "(the usual and efficient way).</p>"
            + "<p><b>Note:</b> If this property is defined, user insertion by this plugin is no more possible.</p>")
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String userNameResolveQuery;

    // Read with getObject, so the driver's Java type decides at read time whether the column is
    // handled as a string or as binary data.
    @StringProperty(suggestedValues = {"matrix_current_list"}, optional = false, description = "The name of the database column holding binary token list data. "
            + "The type of this database column must be able to hold binary data (see plugin description to estimate the size of this field).")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colTokenList;
    
    // Handled exactly like the current list column but tracked by its own string-type flag, so the
    // two columns may have different SQL types.
    @StringProperty(suggestedValues = {"matrix_next_list"}, optional = false, description = "The name of the database column holding binary token list data of the <i>new</i> (or <i>next</i>) token list. "
            + "The type of this database column must be able to hold binary data (see plugin description to estimate the size of this field).")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNewTokenList;
    
    // On save this column receives the later of the two lists' generation dates, not a value kept
    // separately in the structure.
    @StringProperty(description = "The name of the database column with the timestamp of the latest "
            + "token list generation. This column type is either <code>DATETIME</code> or "
            + "<code>TIMESTAMP</code>", optional = true,
            suggestedValues = {"matrix_gen_date"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colGenerationTimeStamp;
    
    // Read into the structure only when the column holds a non-null date, and written back on
    // every save when configured.
    @StringProperty(description = "The name of the database column with the timestamp of the latest "
            + "token list delivery. This column type is either <code>DATETIME</code> or "
            + "<code>TIMESTAMP</code>", optional = true,
            suggestedValues = {"matrix_del_date"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colDeliveryTimeStamp;
    
    // Split once by initialize into colOtherCredentialsDeliveryTimestamp. These columns are only
    // read; saves never write them.
    @StringProperty(description = "Comma-separated list of column names with the delivery dates of other "
            + "credentials. This information may be used in order to delay the delivery time "
            + "for token lists so no two credentials of the same user are delivered the same day.",
            optional = true,
            exampleValues = {"password_delivery", "tokenDeliveryTimestamp"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colOtherCredentialsDeliveryTimestamps;
    
    // When configured, the stored flag replaces the structure's default, which is also the
    // fallback BooleanPersistencyHelper gets. When not configured, the structure keeps its default
    // active value.
    @StringProperty(description = "The name of the database column with the flag indicating whether the token "
            + "list is active or not. Inactive token lists may not be used by the callers. "
            + "This column type is either <code>CHAR</code> or <code>NUMBER</code>. The value \"0\" (zero) "
            + "is treated as false, any other value is treated as true.<br/> If the column is not specified, "
            + "all token lists are considered to be active. ", optional = true,
            suggestedValues = {"active", "matrix_active"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colListActive;
    
    // Read even when the stored value is null, so a null column clears the structure's value. It
    // is written back on save like the other dates.
    @StringProperty(description = "Name of the database column with the timestamp of the start of an ongoing challenge. "
            + "The type of this column is either <code>DATETIME</code> or <code>TIMESTAMP</code>.",
            optional = true,
            suggestedValues = {"matrix_chal_open_since", "MATRIX_CHAL_OPEN_SINCE"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colChallengeOpenSince;
    
    
    // Read with ResultSet.getInt, which returns 0 for SQL NULL, so a NULL column shows up as zero
    // unanswered challenges.
    @StringProperty(description = "Name of the database column with the number of unanswered challenges. The type of this column is <code>NUMBER</code>.",
            optional = true,
            suggestedValues = {"matrix_open_chals", "MATRIX_OPEN_CHALS"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUnansweredChallenges;

    
    // The code still checks this for null before each use, so a missing value skips the flag on
    // both read and save.
    @StringProperty(description = "The name of the database column with the flag indicating whether a new "
            + "token list should be generated for a user. This column type is "
            + "either <code>CHAR</code> or <code>NUMBER</code>. The value \"0\" "
            + "is treated as false, any other value is treated as true.", optional = false,
            suggestedValues = {"matrix_order_new"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNewListOrdered;
    
    // Read with getString and written back as a plain string on save.
    @StringProperty(description = "The name of the database column with the user by whom a new "
            + "token list was ordered. This column type is <code>VARCHAR</code>.", optional = true,
            suggestedValues = {"matrix_order_user"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNewListOrderedUser;
    
    // Read and written like the other optional date columns.
    @StringProperty(description = "The name of the database column with date of when a new "
            + "token list was ordered. This column type is either "
            + "<code>DATETIME</code> or <code>TIMESTAMP</code>.", optional = true,
            suggestedValues = {"matrix_order_date"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colNewListOrderedDate;
    
    // Appended by the base-class appendWhereClause after the username predicate in
    // getPreparedWherePart. It therefore limits the search and every UPDATE this class issues, but
    // not the listing query.
    @StringProperty(description = "Optional SQL query part that is added to the where clause when searching the token lists by user name. <br/> The SQL query without an additional where clause is "
            + " \"SELECT * FROM token-list-table WHERE colusername = 'username'\""
            + "(real values for \"token-list-table\", \"colusername\" are taken from the configuration "
            + "and \"username\" is taken from the token list object).<br/> The SQL query "
            + " with an additional where clause \"xyz\" is: \"SELECT * FROM token-list-table WHERE "
            + "colusername = 'username' AND xyz\". <p><i>Example:</i> If the value of this "
            + "configuration setting is \"GROUP = 'a' AND COD = 1\" the resulting query is "
            + " \"SELECT * FROM token-list-table WHERE colusername = 'username' AND GROUP = 'a' AND COD = 1\"</p>",
            optional = true,
            exampleValues = {"deleted = 0", "group = 'remoteUsers' AND verified = 1"})
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String additionalWhereClause;
    
    // Used only by the generated query in getAllUserIds, and ignored when iteratorQuery is set.
    @StringProperty(description = "Same as property \"additional-where-clause\" except that it is used as where part when iterating over the token lists.",
            optional = true,
            exampleValues = {"deleted = 0", "group = 'remoteUsers' AND verified = 1"})
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String additionalIteratorWhereClause;
    
    // When non-blank, this text replaces the generated listing query completely, and the first
    // column of each returned row is taken as a user id.
    @StringProperty(optional = true, exampleValues = {"SELECT p.id from PERSON p, User u where u.person_id = p.id"}, description = "This query is used to get all user ids (or all matching user ids) instead of the default generated query "
            + "defined by the user table, the username column and the context data fields."
            + "<p>Specifying such a query is only necessary if the username cannot be used as primary "
            + "key in the user table (this only if property \"user-name-resolve-query\" is specified).</p>"
            + "<p><p>The query must be such that it returns one-column records one username (userid) "
            + "per row.</p>"
            + "Note that his query is used both when returning all user ids and when returning only "
            + "matching user ids (filtered by the user). Thus, the query must be such that LIKE-clauses "
            + "against context data columns work. This usually means that you must join the result "
            + "with the user table (even if the user id is not read from the usertable) so the "
            + "LIKE-clauses can access the context data of the user table. Failing to do so will result "
            + "in runtime SQL syntax exceptions!"
            + "</p>"
            + "<p><b>Note:</b> If this property is specified, additional-iterator-clauses and the deleted flag "
            + "is ignored. They must be part of the query itself!</p>")
    @GroupProperty(groupIdentifier = "Data Selection and Defaults")
    private String iteratorQuery;
    
    // Iterated directly in both the read and the save loops, so it must hold a list; an empty list
    // means no context data is mapped.
    @PluginListProperty(
            optional = true,
            description = "A list of context data items that are fetched and returned to the caller "
                    + "together with the token list."
    )
    @GroupProperty(groupIdentifier = "Context Data")
    private List<ContextDataItemConfig> contextDataItems;

    // When non-blank, this column is read with getLong (0 for SQL NULL). On save the stored value
    // plus one is written, so 41 becomes 42 and a NULL column becomes 1.
    @StringProperty(optional = true, suggestedValues = { "rowVersionId" }, description = 
            "Name of a database column containing a numerical version id that is automatically incremented by "
            + "one when a record is changed.<br/>"
            + "Such a technical column is used by some applications or libraries (such as Hibernate) to "
            + "implement optimistic locking."
            + "<p>Note that this plugin still uses its own data-based optimistic locking mechanism. "
            + "It just increments the value within a transaction in order to be compliant with "
            + "other components' locking mechanisms.</p>"
            + "<p>The column must be of an integer type. Usually a long type is used.</p>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colVersionId;

    // Passed with the current time to updateDatetimeValue on every save, with no stored value
    // given for comparison.
    @StringProperty(optional = true, suggestedValues = { "rowUpdateDate" }, description = 
            "Name of a database column with the date and time this record was modified."
            + " The timestamp is written by this plugin at the time the record is modified by this plugin."
            + "<p>The type of the column must be compatible with a timestamp.</p>"
            + "<p>Note that - if configured (see separate property) - user information may also be "
            + "written to the database at the same time.</p>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordModificationDate;
    
    // Receives recordModificationUser on every save through updateStringValue, again with no
    // stored value given.
    @StringProperty(optional = true, suggestedValues = { "rowUpdateUser" }, description = 
            "Name of a database column with the name of the system that modified the record. The name is "
            + "determined by configuration property \"record-modification-user\" and is written by this plugin at "
            + "the time the record is modified by this plugin."
            + "<p>Note that - if configured (see separate property) - the modification date may also be "
            + "written to the database at the same time.</p>")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colRecordModificationUser;

    // Only the value written into colRecordModificationUser. The default applies when the plugin
    // framework sets properties, not when the builder constructor is used.
    @StringProperty(optional = true, defaultValue = "Medusa", suggestedValues = { "Airlock" }, description = 
            "Specifies a string (typically the name associated with the system using this plugin) "
            + "that is written to the database fields specified by properties \"col-record-insertion-user\" "
            + "and \"col-record-modification-user\" when this plugin creates or modifies a user record.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String recordModificationUser;
    
    
    // for internal use:
    private boolean colTokenListIsStringType;
    // Same role as the flag above, but for the new token list column.
    private boolean colNewTokenListIsStringType;
    // Filled by initialize from colOtherCredentialsDeliveryTimestamps. It is null when no column
    // names are configured, and the read path then skips other-credential dates entirely.
    private String[] colOtherCredentialsDeliveryTimestamp;
    

    // Assigns every property directly and does not call initialize. Until initialize runs,
    // colOtherCredentialsDeliveryTimestamp stays null and no other-credential dates are read.
    @Builder
    public DatabaseTokenListPersister(SqlDataSource sqlDataSource, String tokenListTableName, String colUserName,
            String userNameResolveQuery, String colTokenList, String colNewTokenList, String colGenerationTimeStamp,
            String colDeliveryTimeStamp, String colOtherCredentialsDeliveryTimestamps, String colListActive,
            String colChallengeOpenSince, String colUnansweredChallenges, String colNewListOrdered,
            String colNewListOrderedUser, String colNewListOrderedDate, String additionalWhereClause,
            String additionalIteratorWhereClause, String iteratorQuery, List<ContextDataItemConfig> contextDataItems,
            String colVersionId, String colRecordModificationDate, String colRecordModificationUser,
            String recordModificationUser) {
        this.sqlDataSource = sqlDataSource;
        this.tokenListTableName = tokenListTableName;
        this.colUserName = colUserName;
        this.userNameResolveQuery = userNameResolveQuery;
        this.colTokenList = colTokenList;
        this.colNewTokenList = colNewTokenList;
        this.colGenerationTimeStamp = colGenerationTimeStamp;
        this.colDeliveryTimeStamp = colDeliveryTimeStamp;
        this.colOtherCredentialsDeliveryTimestamps = colOtherCredentialsDeliveryTimestamps;
        this.colListActive = colListActive;
        this.colChallengeOpenSince = colChallengeOpenSince;
        this.colUnansweredChallenges = colUnansweredChallenges;
        this.colNewListOrdered = colNewListOrdered;
        this.colNewListOrderedUser = colNewListOrderedUser;
        this.colNewListOrderedDate = colNewListOrderedDate;
        this.additionalWhereClause = additionalWhereClause;
        this.additionalIteratorWhereClause = additionalIteratorWhereClause;
        this.iteratorQuery = iteratorQuery;
        this.contextDataItems = contextDataItems;
        this.colVersionId = colVersionId;
        this.colRecordModificationDate = colRecordModificationDate;
        this.colRecordModificationUser = colRecordModificationUser;
        this.recordModificationUser = recordModificationUser;
    }

    // Supplies the base class with the database type taken from the configured data source.
    @Override
    protected DatabaseType getDbType() {
        return sqlDataSource.getDbType();
    }
    
    // Rejects a null uid before any connection is opened. The connection is closed by
    // try-with-resources. SQLExceptions from getting, configuring or closing it are wrapped here,
    // while NotFoundException and other exceptions from the internal read pass through as thrown.
    @Override
    public TokenUserStructure getTokenUserStructure(String uid) throws NotFoundException, PersisterException {
        if (uid == null) {
            throw new IllegalArgumentException("uid null");
        }
        try (Connection conn = getDataSource().getConnection()) {
            // Marks the connection read-only because this path only runs the lookup and the
            // SELECT.
            conn.setReadOnly(true);
            return getTokenUserStructureInternal(conn, uid).getTokenUserStructure();
        } catch (SQLException e) {
            throw new PersisterException("Error while searching user with name \"" + uid + "\" (getting connection from data source)", e);
        }

    }

    // Reads exactly one row for uid on the caller's connection, so
    // makeTokenUserStructurePersistent can run it inside its own transaction. It returns the
    // mapped structure together with the raw version id. exceptionMessage is updated before each
    // column step, so a wrapped SQLException names the step that failed. No row gives
    // NotFoundException, and a second row gives NotUniqueException.
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private TokenUserStructureWithInternalData getTokenUserStructureInternal(Connection conn, String uid) throws NotFoundException, PersisterException {
        // Start time for the debug messages that report how long the read took, on success and on
        // each failure path.
        long startTime = System.currentTimeMillis();
        // Resolves the value bound to the username predicate, which is either the uid itself or
        // the key returned for a configured resolve query, as lookupUsernameByCustomQuery decides.
        String userTablePrimaryKey = lookupUsernameByCustomQuery(conn, uid, getUserNameResolveQuery());
        
        // The query has the single username placeholder from getPreparedWherePart, which the next
        // statements fill.
        String searchSql = createPreparedSearchQuery();
        String exceptionMessage = "searching user with username \"" + uid + "\" with SQL statement \"" + searchSql + "\"";
        try (PreparedStatement st = conn.prepareStatement(searchSql)) {
            st.setString(1, userTablePrimaryKey);
            try (ResultSet rs = st.executeQuery()) {
                // An empty result means no row matches both the key and the extra where clause, so
                // a user excluded by that clause is reported as not found.
                if (!rs.next()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("No record found for " + uid + " (took " + (System.currentTimeMillis() - startTime)
                                + " ms)");
                    }
                    throw new NotFoundException("token user structure not found for uid \"" + uid + "\"");
                }
                
                exceptionMessage = "reading user name from column \"" + getColUserName() + "\"";
                // The structure's uid is the stored column value trimmed, not the uid passed in.
                // For example, a padded CHAR value "alice   " becomes "alice".
                String userName = rs.getString(getColUserName()).trim();
                SimpleTokenUserStructure tus = new SimpleTokenUserStructure(userName);
                
                exceptionMessage = "reading token list (hashes) from column \"" + getColTokenList() + "\"";
                // Fetched as Object so the driver's Java type decides whether the column is
                // treated as text or binary.
                Object tokenHashes = rs.getObject(getColTokenList());
                // A NULL column leaves the structure without a current list, and the string-type
                // flag keeps its previous value.
                if (tokenHashes == null) {
                    tus.setTokenList(null);
                } else {
                    byte[] tokenHashesBytes;
                    if (tokenHashes instanceof String) {
                        // The string is converted as is, because every char stands for one byte of
                        // the encoded list, including bytes up to U+0020.
                        tokenHashesBytes = ((String) tokenHashes).getBytes(TOKEN_HASHES_CHARSET);
                        // Remembered so a later save writes the list back as a string of the same
                        // encoding.
                        colTokenListIsStringType = true;
                    } else {
                        // The base-class getByteArray converts the non-string column value into
                        // bytes.
                        tokenHashesBytes = getByteArray(tokenHashes, null);
                        colTokenListIsStringType = false;
                    }
                    
                    try {
                        // Decodes the stored bytes into a HashedTokenList. A decoding failure is
                        // wrapped in PersisterException rather than surfacing as an IOException.
                        tus.setTokenList(TokenListHasher.hashedTokenListFromBytes(tokenHashesBytes));
                    } catch (IOException e) {
                        throw new PersisterException("error while decoding token list hashes", e);
                    }
                }

                exceptionMessage = "reading new token list (hashes) from column \"" + getColNewTokenList() + "\"";
                // Same handling as the current list, but the new list sets its own flag,
                // colNewTokenListIsStringType.
                Object newTokenHashes = rs.getObject(getColNewTokenList());
                if (newTokenHashes == null) {
                    tus.setNewTokenList(null);
                } else {
                    byte[] newTokenListHashes;
                    if (newTokenHashes instanceof String) {
                        newTokenListHashes = ((String) newTokenHashes).getBytes(TOKEN_HASHES_CHARSET);
                        colNewTokenListIsStringType = true;
                    } else {
                        newTokenListHashes = getByteArray(newTokenHashes, null);
                        colNewTokenListIsStringType = false;
                    }
                    
                    try {
                        tus.setNewTokenList(TokenListHasher.hashedTokenListFromBytes(newTokenListHashes));
                    } catch (IOException e) {
                        throw new PersisterException("error while decoding token list hashes (new list)", e);
                    }
                }
                
                if (getColDeliveryTimeStamp() != null) {
                    exceptionMessage = "reading latest list delivery date/time from column \"" + getColDeliveryTimeStamp()
                            + "\"";
                    // A null date leaves the structure's delivery date unset instead of
                    // overwriting it with null.
                    Date date = getDatetime(rs, getColDeliveryTimeStamp(), null);
                    if (date != null) {
                        tus.setDeliveryDate(date);
                    }
                }
                
                // Runs only after initialize found at least one column name.
                if (colOtherCredentialsDeliveryTimestamp != null && colOtherCredentialsDeliveryTimestamp.length > 0) {
                    List<Date> l = new ArrayList<>();
                    for (String colName : colOtherCredentialsDeliveryTimestamp) {
                        exceptionMessage = "reading delivery date/time of other credential from column \"" + colName
                                + "\"";
                        // NULL dates are skipped, so the resulting array can be shorter than the
                        // column list. For example, three columns with one NULL give two dates,
                        // and nothing records which column each came from.
                        Date date = getDatetime(rs, colName, null);
                        if (date != null) {
                            l.add(date);
                        }
                    }

                    tus.setOtherCredentialsDeliveryDates(l.toArray(new Date[0]));
                }
                
                if (getColGenerationTimeStamp() != null) {
                    exceptionMessage = "reading latest list generation date/time from column \""
                            + getColGenerationTimeStamp() + "\"";
                    Date date = getDatetime(rs, getColGenerationTimeStamp(), null);
                    if (date != null) {
                        tus.setLatestListGenerationDate(date);
                    }
                }
                
                if (getColListActive() != null) {
                    exceptionMessage = "reading list active flag from column \"" + getColListActive() + "\"";
                    // The structure's current active value is the fallback passed to
                    // BooleanPersistencyHelper.
                    tus.setActive(BooleanPersistencyHelper.getBoolean(rs, getColListActive(), tus.isActive()));
                }
                
                if (colChallengeOpenSince != null) {
                    exceptionMessage = "reading 'challenge open since' timestamp from column \"" + colChallengeOpenSince
                            + "\"";
                    // Unlike the delivery date, this value is set even when it is null.
                    tus.setChallengeOpenSince(getDatetime(rs, colChallengeOpenSince, null));
                }
                
                if (colUnansweredChallenges != null) {
                    exceptionMessage = "reading number of unanswered challenges from column \""
                            + colUnansweredChallenges + "\"";
                    // getInt returns 0 for SQL NULL, so an empty counter column reads as zero.
                    tus.setNumUnansweredChallenges(rs.getInt(colUnansweredChallenges));
                }
                
                if (getColNewListOrdered() != null) {
                    exceptionMessage = "reading new-list-ordered flag from column \"" + getColNewListOrdered() + "\"";
                    // The structure's current flag value serves as the fallback for the stored
                    // flag.
                    tus.setOrderListFlag(BooleanPersistencyHelper.getBoolean(rs, getColNewListOrdered(),
                            tus.getOrderListFlag()));
                }
                
                if (getColNewListOrderedUser() != null) {
                    exceptionMessage = "reading new-list-ordered user from column \"" + getColNewListOrderedUser()
                            + "\"";
                    tus.setListOrderedUser(rs.getString(getColNewListOrderedUser()));
                }
                
                if (getColNewListOrderedDate() != null) {
                    exceptionMessage = "reading new-list-ordered date from column \"" + getColNewListOrderedDate()
                            + "\"";
                    // Set even when the stored date is null, which clears the structure's ordered
                    // date.
                    tus.setListOrderedDate(getDatetime(rs, getColNewListOrderedDate(), null));
                }
                
                final Long internalVersionId;
                // The version column is checked with isNotBlank rather than a null check. When it
                // is not configured, the id stays null and the save starts the version at 1.
                if (StringUtils.isNotBlank(getColVersionId())) {
                    internalVersionId = rs.getLong(getColVersionId());
                } else {
                    internalVersionId = null;
                }

                
                // Each context data item is read on its own, so an SQLException for one column is
                // logged and skipped. That value is simply missing from the container and does not
                // fail the whole read.
                for (ContextDataItemConfig contextDataItemConfig : contextDataItems) {
                    try {
                        Object value = getValueFromResultSet(rs, contextDataItemConfig);
                        tus.setValueToContextData(contextDataItemConfig.getContextDataName(), value);
                    } catch (SQLException se) {
                        LOG.warn(LogTypes.DATABASE_ACCESS, "cannot retrieve value for column \""
                                + contextDataItemConfig.getDatabaseColumnName()
                                + "\" in user table \"" + getTokenListTableName()
                                + "\" for context data container of user with name \"" + uid + "\"", se);
                    }
                }
                
                // A second row for the same key is treated as ambiguous, so the username predicate
                // together with the extra clause must match at most one row.
                if (rs.next()) {
                    throw new NotUniqueException("user not unique with name \"" + uid + "\"");
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("read token user structure from db: " + tus + " (took "
                            + (System.currentTimeMillis() - startTime) + " ms)");
                }
                
                // Wraps the structure so the version id travels with it to
                // makeTokenUserStructurePersistent without being exposed by getTokenUserStructure.
                TokenUserStructureWithInternalData res = new TokenUserStructureWithInternalData(tus);
                res.setVersionId(internalVersionId);
                return res;
            }
        } catch (NotFoundException | NotUniqueException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception getting token user structure for uid " + uid + " after "
                        + (System.currentTimeMillis() - startTime) + " ms");
            }
            throw e;
        } catch (SQLException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception getting token user structure for uid " + uid + " after "
                        + (System.currentTimeMillis() - startTime) + " ms");
            }
            // Any SQLException, including one from a column read, is wrapped together with the
            // last recorded step and the search SQL text.
            throw new PersisterException("Error while searching token user structure with uid \"" + uid + "\" ("
                    + exceptionMessage + ")", e);
        }
    }
    

    // Saves the in-memory structure in one transaction. It re-reads the stored row as the
    // baseline, then calls one update helper per configured column, passing the stored value and
    // the in-memory value. After that it writes the version and audit columns and commits. If
    // anything throws, the transaction is rolled back and the connection is closed in finally.
    // NotFoundException and NotUniqueException are rethrown unchanged; every other exception is
    // wrapped in PersisterException.
    @Override
    @SuppressFBWarnings("REC_CATCH_EXCEPTION")
    public void makeTokenUserStructurePersistent(TokenUserStructure tokenUserStructure)
            throws NotFoundException, PersisterException {
        long startTime = System.currentTimeMillis();
        
        // Checked before any connection is opened, so a null structure leaves no connection to
        // clean up.
        if (tokenUserStructure == null) {
            throw new IllegalArgumentException("token user structure null");
        }
        
        String exceptionMessage = "";
        String uid = tokenUserStructure.getUid();
        
        Connection conn = null;
        try {
            conn = getDataSource().getConnection();
            // The connection is explicitly writable because this path issues UPDATE statements.
            conn.setReadOnly(false);
            // With auto-commit off, every UPDATE below belongs to one transaction that becomes
            // visible only at the commit after the last update.
            conn.setAutoCommit(false);

            // The re-read supplies the stored values handed to each update helper. It also
            // refreshes the two string-type flags that updateTokenListValue relies on, and throws
            // NotFoundException if the row is no longer selectable.
            TokenUserStructureWithInternalData internalStructOnDb = getTokenUserStructureInternal(conn, uid);
            TokenUserStructure structOnDb = internalStructOnDb.getTokenUserStructure();
            if (LOG.isDebugEnabled()) {
                LOG.debug("saving token user structure to db: structure on db is " + structOnDb.toString()
                        + "  -- structure to be saved is " + tokenUserStructure.toString());
            }
            // The key is resolved again, in the same way as inside the read, and becomes the bound
            // value of every UPDATE's username predicate.
            String userPrimaryKey = lookupUsernameByCustomQuery(conn, uid, getUserNameResolveQuery());

            // Each optional column below is touched only when configured, and always receives both
            // the stored value and the structure's value, so the base helpers can tell what
            // changed.
            if (getColListActive() != null) {
                updateBooleanValue(conn, getTokenListTableName(), getColListActive(),
                        getPreparedWherePart(), structOnDb.isActive(), tokenUserStructure.isActive(),
                        "updating list-active flag for token user structure of user: \"" + uid + "\"", userPrimaryKey);
            }
            
            if (colChallengeOpenSince != null) {
                updateDatetimeValue(conn, getTokenListTableName(), colChallengeOpenSince,
                        getPreparedWherePart(), structOnDb.getChallengeOpenSince(),
                        tokenUserStructure.getChallengeOpenSince(), "updating 'challenge open since' timestamp "
                        + "for token user structure of user: \"" + uid + "\"", userPrimaryKey);
            }
            
            if (colUnansweredChallenges != null) {
                updateIntValue(conn, getTokenListTableName(), colUnansweredChallenges,
                        getPreparedWherePart(), structOnDb.getNumUnansweredChallenges(),
                        tokenUserStructure.getNumUnansweredChallenges(), "updating 'unanswered challenges' counter "
                        + "for token user structure of user: \"" + uid + "\"", userPrimaryKey);
            }

            if (getColNewListOrdered() != null) {
                updateBooleanValue(conn, getTokenListTableName(), getColNewListOrdered(),
                        getPreparedWherePart(), structOnDb.getOrderListFlag(), tokenUserStructure.getOrderListFlag(),
                        "updating new-list-ordered flag for token user structure of user: \"" + uid + "\"",
                        userPrimaryKey);
            }

            if (getColNewListOrderedUser() != null) {
                // The false argument is passed through to the base-class string update helper
                // unchanged; the same value is used for the modification-user and context data
                // updates.
                updateStringValue(conn, getTokenListTableName(), getColNewListOrderedUser(),
                        getPreparedWherePart(), structOnDb.getListOrderedUser(),
                        tokenUserStructure.getListOrderedUser(), "updating new-list-ordered user "
                        + "for token user structure of user: \"" + uid + "\"", false, userPrimaryKey);
            }

            if (getColNewListOrderedDate() != null) {
                updateDatetimeValue(conn, getTokenListTableName(), getColNewListOrderedDate(),
                        getPreparedWherePart(), structOnDb.getListOrderedDate(),
                        tokenUserStructure.getListOrderedDate(),
                        "updating new-list-ordered date for token user structure of user: \""
                        + uid + "\"", userPrimaryKey);
            }

            if (getColDeliveryTimeStamp() != null) {
                updateDatetimeValue(conn, getTokenListTableName(), getColDeliveryTimeStamp(),
                        getPreparedWherePart(), structOnDb.getDeliveryDate(),
                        tokenUserStructure.getDeliveryDate(),
                        "updating delivery-timestamp for token user structure of user: \"" + uid + "\"",
                        userPrimaryKey);
            }
            // Only one generation column exists for two lists, so the date written is the later of
            // the two lists' generation dates. For example, a current list generated on day 1 and
            // a new list generated on day 5 write day 5.
            if (getColGenerationTimeStamp() != null) {
                // The generation timestamp must refer to the latest generation of either
                // the active or the new token list.
                Date genDateTokenListMem = tokenUserStructure.getTokenList() == null
                        ? null
                        : tokenUserStructure.getTokenList().getGenerationDate();
                Date genDateNewTokenListMem = tokenUserStructure.getNewTokenList() == null
                        ? null
                        : tokenUserStructure.getNewTokenList().getGenerationDate();
                final Date generationDateInMemory;
                // If only one list has a generation date, that date is used; if neither does, null
                // is written.
                if (genDateTokenListMem == null && genDateNewTokenListMem != null) {
                    generationDateInMemory = genDateNewTokenListMem;
                } else if (genDateTokenListMem != null && genDateNewTokenListMem == null) {
                    generationDateInMemory = genDateTokenListMem;
                } else if (genDateTokenListMem != null && genDateNewTokenListMem != null) {
                    // On equal dates the current list's date is chosen, which is the same instant
                    // either way.
                    if (genDateNewTokenListMem.after(genDateTokenListMem)) {
                        generationDateInMemory = genDateNewTokenListMem;
                    } else {
                        generationDateInMemory = genDateTokenListMem;
                    }
                } else { // both are null
                    generationDateInMemory = null;
                }
                
                updateDatetimeValue(conn, getTokenListTableName(), getColGenerationTimeStamp(),
                        getPreparedWherePart(), structOnDb.getLatestListGenerationDate(),
                        generationDateInMemory,
                        "updating generation-timestamp for token user structure of user: \"" + uid + "\"",
                        userPrimaryKey);
            }
            
            // The current list is compared by its encoded bytes in updateTokenListValue and
            // written only when it differs from the stored one.
            if (getColTokenList() != null) {
                updateTokenListValue(conn, getColTokenList(), colTokenListIsStringType, userPrimaryKey,
                        structOnDb.getTokenList(), tokenUserStructure.getTokenList(),
                        "updating token list for token user structure with name \"" + uid + "\"");
            }

            if (getColNewTokenList() != null) {
                // The string-type flag comes from the most recent read on this instance that found
                // a non-null new list. If none has, it is false and the list is written as binary.
                updateTokenListValue(conn, getColNewTokenList(), colNewTokenListIsStringType, userPrimaryKey, 
                        structOnDb.getNewTokenList(), tokenUserStructure.getNewTokenList(),
                        "updating new token list for token user structure with name \"" + uid + "\"");
            }

            // update context data container
            for (ContextDataItemConfig contextDataItem : contextDataItems) {
                // Items marked read-only on update are never written, even if the caller changed
                // their values.
                if (!contextDataItem.isReadonlyOnUpdate()) {
                    String contextDataName = contextDataItem.getContextDataName();
                    // Only names present in the in-memory container are written, so removing a key
                    // from the container leaves the column unchanged rather than clearing it.
                    if (tokenUserStructure.getContextDataContainer().containsKey(contextDataName)) {
                        String columnName = contextDataItem.getDatabaseColumnName();
                        Object memoryValue = tokenUserStructure.getContextDataContainer().get(contextDataName);
                        Object dbValue = structOnDb.getContextDataContainer().get(contextDataName);
                        updateObjectValue(conn, getTokenListTableName(), columnName, getPreparedWherePart(), dbValue, memoryValue,
                                "updating context data field for token user structure of user: \"" + uid + "\"", false, userPrimaryKey);
                    }
                }
            }
            
            // The next version is the stored version plus one, or 1 when no version was read. For
            // example, 41 on the database is saved as 42. No stored value is passed, so the helper
            // gets nothing to compare against.
            updateLongValue(conn, getTokenListTableName(), getColVersionId(), getPreparedWherePart(), null, internalStructOnDb.getVersionId() == null ? 1L :   internalStructOnDb.getVersionId() +1L,
                    "Updating version ID for token structure of user: \"" + uid + "\".", userPrimaryKey);
 
            // The audit user and the time below are written on every save, with no stored value
            // for comparison, so they record each save that reaches this point.
            updateStringValue(conn, getTokenListTableName(), getColRecordModificationUser(),
                    getPreparedWherePart(), null, getRecordModificationUser(),
                    "Updating modification user for token structure of user: \"" + uid + "\".", false, userPrimaryKey);
            updateDatetimeValue(conn, getTokenListTableName(), getColRecordModificationDate(),
                    getPreparedWherePart(), null, new Date(),
                    "Updating modification date for token structure of user: \"" + uid + "\".", userPrimaryKey);

            // Commits all column updates at once. Any exception before this line leads to the
            // rollback in the catch blocks.
            conn.commit();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Committed updates for token user structure " + tokenUserStructure.toString()
                        + " took " + (System.currentTimeMillis() - startTime) + " ms");
            }
            
        } catch (NotFoundException | NotUniqueException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception saving token user structure " + tokenUserStructure.getUid()
                    + " to DB after " + (System.currentTimeMillis() - startTime) + " ms.");
            }
            try {
                if (!conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                throw new PersisterException("Error while rolling back transaction because handling another exception "
                        + "(The original exception I tried to handle was: " + e.toString() + ")", se);
            }
            throw e;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Caught exception saving token user structure " + tokenUserStructure.getUid()
                    + " to DB after " + (System.currentTimeMillis() - startTime) + " ms.");
            }
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.rollback();
                }
            } catch (SQLException se) {
                throw new PersisterException("Error while rolling back transaction because handling another exception "
                        + "(The original exception I tried to handle was: " + e.toString() + ")", se);
            }
            throw new PersisterException("Error while searching token user structure with name \""
                    + uid + "\" (" + exceptionMessage + ")", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // ignore
                    LOG.debug("Error closing connection " + conn + ": " + e.getMessage() + " - ignoring.");
                }
            }
        }
    }

    // Writes one token list column only when the stored and in-memory lists differ: one is null
    // and the other is not, or their encoded bytes are unequal. Lists are compared by encoding
    // rather than by equals. The list is written as an ISO-8859-1 string or as raw bytes,
    // depending on the flag captured by the last read.
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private void updateTokenListValue(Connection conn, String colTokenListName, boolean isStringType, String userPrimaryKey,
                                      HashedTokenList dbTokenList, HashedTokenList memoryTokenList, String logPrefix) throws IOException, SQLException {
        if (
            (memoryTokenList == null && dbTokenList != null)
                || (memoryTokenList != null && dbTokenList == null)
                || (memoryTokenList != null && dbTokenList != null
                && !Arrays.equals(TokenListHasher.hashedTokenListToBytes(memoryTokenList),
                TokenListHasher.hashedTokenListToBytes(dbTokenList)))
        ) {
            // Reuses getPreparedWherePart so the update targets the same rows as the search. The
            // statement has two placeholders: the list value first, then the username key.
            String preparedUpdateSQL = "UPDATE " + getTokenListTableName() + " SET "
                + colTokenListName + " = ?" + getPreparedWherePart();
            // The logged statement shows "[binary data]" in place of the value, so token hashes
            // never reach the debug log.
            String logMsg = logPrefix + " (SQL statement was \"UPDATE " + getTokenListTableName() + " SET "
                + colTokenListName + " = [binary data]" + getPreparedWherePart() + "\")";
            
            try (PreparedStatement st = conn.prepareStatement(preparedUpdateSQL)) {
                // Mirrors the read path: bytes are turned into a string with the same charset,
                // which restores the original bytes when the column is read back.
                if (isStringType) {
                    st.setString(1, new String(TokenListHasher.hashedTokenListToBytes(memoryTokenList),
                            TOKEN_HASHES_CHARSET));
                } else {
                    st.setBytes(1, TokenListHasher.hashedTokenListToBytes(memoryTokenList));
                }
                // Binds the username predicate. Only this placeholder is bound after the value, so
                // the extra where clause is used as literal SQL.
                st.setString(2, userPrimaryKey);

                LOG.debug(logMsg);
                st.executeUpdate();
            }
        }
    }

    // Selects all columns so any configured or context data column can be read by name. For table
    // medusa_user and user column username, the query starts "SELECT * FROM medusa_user WHERE
    // username = ?", followed by the extra clause as appendWhereClause adds it.
    private String createPreparedSearchQuery() {
        return "SELECT * " 
                + "FROM " + getTokenListTableName() 
                + getPreparedWherePart();
    }

    // Shared by the search and by every UPDATE, so reads and writes always address the same rows.
    // The username predicate contributes exactly one placeholder, and the base-class
    // appendWhereClause adds the configured extra clause after it.
    private String getPreparedWherePart() {
        StringBuilder res = new StringBuilder(100);
        res.append(" WHERE ");
        res.append(getColUserName());
        res.append(" = ?");
        
        appendWhereClause(res, additionalWhereClause);
        return res.toString();
    }
    
    // Package-visible for tests. The configured SqlDataSource is returned directly as a
    // javax.sql.DataSource.
    @VisibleForTesting
    DataSource getDataSource() {
        return sqlDataSource;
    }
    
    
    // Runs after configuration is activated. StringUtils.split with separator characters ", "
    // splits on every comma and every space and drops empty tokens, so "a, b,,c" yields a, b and
    // c. A null or blank setting leaves the field null.
    @AfterConfigActivation
    void initialize() {
        String[] cols = StringUtils.split(getColOtherCredentialsDeliveryTimestamps(), ", ");
        if (cols == null || cols.length == 0) {
            colOtherCredentialsDeliveryTimestamp = null;
        } else {
            colOtherCredentialsDeliveryTimestamp = cols;
        }
    }
    
    // Returns the trimmed first-column value of every row of either the custom iteratorQuery or a
    // generated "SELECT user column FROM table" plus the iterator where clause. A plain Statement
    // is used because the query has no parameters. Query failures are wrapped with the last step;
    // failures getting or closing the connection are wrapped by the outer catch.
    @Override
    @SuppressFBWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
    public List<String> getAllUserIds() throws PersisterException {
        try (Connection conn = getDataSource().getConnection()) {
            conn.setReadOnly(true);
            // The 1000 is only an initial capacity; the list grows as rows are added.
            List<String> res = new ArrayList<>(1000);
            long startTime = System.currentTimeMillis();
            String exceptionMessage = "";
            try {
                // create SQL query string
                final StringBuilder sb;
                // A non-blank custom query is used as is, so the iterator where clause is not
                // applied to it.
                if (StringUtils.isNotBlank(getIteratorQuery())) {
                    sb = new StringBuilder(getIteratorQuery());
                } else {
                    sb = new StringBuilder(100);
                    sb.append("SELECT ");
                    sb.append(getColUserName());
                    // FROM
                    sb.append(" FROM ");
                    sb.append(getTokenListTableName());
                    // WHERE
                    appendWhereClause(sb, additionalIteratorWhereClause);
                }

                String searchSql = sb.toString();
                exceptionMessage = "listing users with SQL statement \"" + searchSql + "\"";
                try (Statement st = conn.createStatement()) {
                    try (ResultSet rs = st.executeQuery(searchSql)) {
                        while (rs.next()) {
                            exceptionMessage = "reading user name from column \"" + getColUserName() + "\"";
                            // Reads by column index 1 rather than by name, which lets a custom
                            // query return its id column under any name. Each value is trimmed
                            // like the uid on the read path.
                            String userName = rs.getString(1).trim();
                            res.add(userName);
                        }
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Listing token user uids took " + (System.currentTimeMillis() - startTime) + " ms");
                    }
                }
            } catch (SQLException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Caught exception listing token user uids after " + (System.currentTimeMillis() - startTime) + " ms");
                }
                throw new PersisterException("Error while listing token users with (" + exceptionMessage + ")", e);
            }
            return res;
        } catch (SQLException e) {
            throw new PersisterException("Error while getting or closing database connection.", e);
        }
    }
    
    private String getTokenListTableName() {
        return tokenListTableName;
    }
    
    private String getColUserName() {
        return colUserName;
    }

    private String getUserNameResolveQuery() {
        return userNameResolveQuery;
    }

    private String getColTokenList() {
        return colTokenList;
    }

    private String getColNewTokenList() {
        return colNewTokenList;
    }
    
    private String getColGenerationTimeStamp() {
        return colGenerationTimeStamp;
    }

    private String getColDeliveryTimeStamp() {
        return colDeliveryTimeStamp;
    }

    private String getColOtherCredentialsDeliveryTimestamps() {
        return colOtherCredentialsDeliveryTimestamps;
    }

    private String getColListActive() {
        return colListActive;
    }

    private String getColNewListOrdered() {
        return colNewListOrdered;
    }
    

    private String getIteratorQuery() {
        return iteratorQuery;
    }

    private String getColVersionId() {
        return colVersionId;
    }

    private String getColRecordModificationDate() {
        return colRecordModificationDate;
    }

    private String getColRecordModificationUser() {
        return colRecordModificationUser;
    }

    private String getRecordModificationUser() {
        return recordModificationUser;
    }

    public String getColNewListOrderedUser() {
        return colNewListOrderedUser;
    }

    public String getColNewListOrderedDate() {
        return colNewListOrderedDate;
    }

    // Carries the version id read alongside the structure from getTokenUserStructureInternal to
    // makeTokenUserStructurePersistent, which uses it to compute the next version.
    // getTokenUserStructure hands callers only the structure.
    private static class TokenUserStructureWithInternalData {
        private final TokenUserStructure user;
        /**
         * Null when no version column is configured, which makes the save write version 1.
         */
        private Long versionId;
        
        public TokenUserStructureWithInternalData(TokenUserStructure u) {
            user = u;
        }
        
        public TokenUserStructure getTokenUserStructure() {
            return user;
        }

        public Long getVersionId() {
            return versionId;
        }

        public void setVersionId(Long versionId) {
            this.versionId = versionId;
        }
    }
}
