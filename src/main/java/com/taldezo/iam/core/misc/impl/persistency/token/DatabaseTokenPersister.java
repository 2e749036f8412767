/*
 * Stores tokens and their per-user assignments in two relational tables whose table and column
 * names come from configuration, so every SQL statement is assembled at run time from those names.
 * A write goes through update, which either inserts a token that has no id yet or compares a
 * persisted token with its current row and writes only the changed columns, then reconciles the
 * assignment rows user by user. Each public call opens its own connection with auto-commit off and
 * ends it with a commit, or with a rollback through tryRollbackAndRethrow. Reads build a SELECT,
 * with or without a LEFT JOIN on the assignment table, and append filter conditions and their
 * bound values in the same order. A result handler then folds consecutive joined rows into token
 * beans, and the statistics queries reuse the same path with COUNT projections.
 */
package com.taldezo.iam.core.misc.impl.persistency.token;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;
import com.taldezo.iam.base.misc.collection.Pair;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.infrastructure.db.OracleSequenceCheck;
import com.taldezo.iam.core.misc.impl.persistency.db.DatabaseField;
import com.taldezo.iam.core.misc.impl.persistency.db.DatabasePersisterBase;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter.GenericDataElementFilter;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter.GenericDataElementFilter.NullableFilter;
import com.taldezo.iam.core.misc.persistency.token.TokenPersister;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.util.DateRange;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import static com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter.GenericDataElementFilter.NullableFilter.NOT_NULL;
import static com.taldezo.iam.core.misc.persistency.token.TokenDataProvider.TokenFilter.GenericDataElementFilter.NullableFilter.NULL;

/**
 * The configuration fields below are filled through the plugin property annotations or through
 * Lombok's builder and all-args constructor. The no-args constructor leaves every field null, so a
 * persister built that way must be configured before any method that reads sqlDataSource or
 * iterates the additional insert-data lists runs.
 */
@Plugin(description = "<p>" +
        "Defines the table and column names, as well as additional query settings for the Database Token Persister." +
        "</p>\n" +
        "<p>" +
        "This persister handles both token and token assignment data." +
        "</p>")
@Groups(groupSequence = {
        "Basic Settings",
        "Token Table Settings",
        "Token Assignment Table Settings"},
        openGroups = {
                "Basic Settings",
                "Token Table Settings",
                "Token Assignment Table Settings"
        })
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DatabaseTokenPersister extends DatabasePersisterBase implements TokenPersister {

    private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseTokenPersister.class);

    // These group identifiers are shared by the GroupProperty annotations and must match the names
    // listed in the class-level Groups annotation, or the properties land in a group that is not
    // in the sequence.
    protected static final String TOKEN_TABLE_SETTINGS = "Token Table Settings";
    protected static final String TOKEN_ASSIGNMENT_TABLE_SETTINGS = "Token Assignment Table Settings";

    // Supplies every connection and the database type that picks the dialect-specific SQL in
    // getInsertTokenStatement and appendLimitClause.
    @PluginProperty(description = "Defines how connections to the database are obtained.", optional = false, displayName = "SQL Data Source")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;
    // Must equal the name of the sqlDataSource field, because the Oracle sequence validator looks
    // the property up by this string.
    private static final String SQL_DATA_SOURCE_FIELD = "sqlDataSource";

    // Inserted verbatim into every token statement, both as the target table and as the qualifier
    // in the join conditions.
    @StringProperty(description = "The name of the database table containing the tokens.", optional = false, suggestedValues = "token")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenTable;

    // When non-blank, getInsertTokenStatement writes "<sequence>.nextVal" as a literal into the id
    // column. When blank, the id column is left out of the insert and the database must generate
    // it. In both cases the new id is read back through the generated keys of the statement.
    @StringProperty(description =
            "<p>" +
                    "The name of the database sequence providing primary keys (Oracle only)." +
                    "</p>\n" +
                    "<p>" +
                    "If left empty, Airlock IAM expects the database to support auto-increment columns (SQL Server, MySQL)." +
                    "</p>", optional = true,
            suggestedValues = "token_seq")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenSequence;
    // Must equal the name of the tokenSequence field for the same reason as SQL_DATA_SOURCE_FIELD.
    private static final String TOKEN_SEQUENCE_FIELD = "tokenSequence";

    // Besides serving as the key in WHERE clauses, this column is requested as the generated-key
    // column on insert. loadToken also compares it row by row to find where one token's joined
    // rows end.
    @StringProperty(description =
            "<p>" +
                    "The name of the column holding the token identity (primary key)." +
                    "</p>\n" +
                    "<p>" +
                    "This column needs to be set to auto_increment (H2, mysql,..) or the database sequence " +
                    "name must be configured (Oracle)." +
                    "</p>", optional = false, suggestedValues = "token_id")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColTokenId;

    // A null or empty column name is skipped by addIfConfigured, shouldSet and
    // columnConfiguredAndValueChanged, so it is never written. loadTokenBean still reads every
    // token column by name except the tracking column, so reads need each of them to exist.
    @StringProperty(description = "The name of the column holding the token type.", optional = false, suggestedValues = "type")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColType;

    @StringProperty(description = "The name of the column holding the token serial.", optional = false, suggestedValues = "serial_id")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColSerialId;

    @StringProperty(description = "The name of the column holding the active flag.", optional = false, suggestedValues = "active")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColActive;

    @StringProperty(description = "The name of the column holding the activation date.", optional = false,
            suggestedValues = "activation_date")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColActivationDate;

    // Referenced token ids are held as strings in the bean but bound as Long through parseTokenId.
    // They are read back through getNullSafeLongValueAsString so that SQL NULL stays null instead
    // of becoming "0".
    @StringProperty(description =
            "<p>" +
                    "The name of the column holding the 'obsoletes_token' token reference (foreign key)." +
                    "<br/>" +
                    "</p>\n" +
                    "<p>" +
                    "Stores a reference to the token that gets deactivated the next time this token is used." +
                    "</p>", optional = false,
            suggestedValues = "obsoletes_token_id")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColObsoletesTokenId;

    @StringProperty(description = "The name of the column holding the validity range lower bound.", optional = false,
            suggestedValues = "validity_range_lower")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColValidityRangeLower;

    @StringProperty(description = "The name of the column holding the validity range upper bound.", optional = false,
            suggestedValues = "validity_range_upper")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColValidityRangeUpper;

    @StringProperty(description = "The name of the column holding the generation date.", optional = false,
            suggestedValues = "generation_date")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenerationDate;

    @StringProperty(description = "The name of the column holding the first usage date.", optional = false,
            suggestedValues = "first_usage_date")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColFirstUsageDate;

    @StringProperty(description = "The name of the column holding the latest usage date.", optional = false,
            suggestedValues = "latest_usage_date")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColLatestUsageDate;

    // A filter's maxTotalUsages is compared against this column with an inclusive "<=" condition.
    @StringProperty(description = "The name of the column holding the number of total usages.", optional = false,
            suggestedValues = "total_usages")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColTotalUsages;

    @StringProperty(description = "The name of the column holding the token data.", optional = false, suggestedValues = "token_data")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColTokenData;

    @StringProperty(description =
            "<p>" +
                    "The name of the column holding the 'activates_token' token reference (foreign key)." +
                    "</p>\n" +
                    "<p>" +
                    "Stores a reference to the token that gets activated the next time this token is used." +
                    "</p>", optional = false,
            suggestedValues = "activates_token_id")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColActivatesTokenId;

    // Each of the twelve generic columns can be filtered either by equality with a value or by IS
    // NULL / IS NOT NULL through GenericDataElementFilter.
    @StringProperty(description = "The name of the 1st column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_1")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement1;

    @StringProperty(description = "The name of the 2nd column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_2")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement2;

    @StringProperty(description = "The name of the 3rd column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_3")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement3;

    @StringProperty(description = "The name of the 4th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_4")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement4;

    @StringProperty(description = "The name of the 5th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_5")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement5;

    @StringProperty(description = "The name of the 6th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_6")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement6;

    @StringProperty(description = "The name of the 7th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_7")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement7;

    @StringProperty(description = "The name of the 8th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_8")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement8;

    @StringProperty(description = "The name of the 9th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_9")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement9;

    @StringProperty(description = "The name of the 10th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_10")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement10;

    @StringProperty(description = "The name of the 11th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_11")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement11;

    @StringProperty(description = "The name of the 12th column holding generic token data.", optional = false,
            suggestedValues = "generic_data_element_12")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColGenericDataElement12;

    // Optional: loadTokenBean reads this column and executeQueryForTokenFiltering filters on it
    // only when the name is non-empty; otherwise a tracking-id filter is ignored.
    @StringProperty(description = "The name of the column holding the tracking identity.",
            optional = true, suggestedValues = "tracking_id")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenColTrackingId;

    // Appended to the single-token delete, to getInTrx, and to searches whenever
    // tokenSearchAdditionalWhereClause is null.
    @StringProperty(description =
            "<p>" +
                    "Optional SQL query condition that is added to the WHERE clause when searching for, updating or " +
                    "deleting tokens." +
                    "</p>\n" +
                    "<ul>\n" +
                    "<li>Example for an SQL query <i>without</i> an additional WHERE clause: <code>SELECT * FROM token " +
                    "WHERE type = 'myTokenType'</code></li>\n" +
                    "<li>Example for an SQL query <i>with</i> an additional WHERE clause \"<code>foo()</code>\": " +
                    "<code>SELECT * FROM token WHERE type = 'myTokenType' AND foo()</code></li>\n" +
                    "</ul>\n" +
                    "<p>" +
                    "Note that this WHERE clause may be overridden for the token lookup using " +
                    "the property: \"Token Search Additional Where Clause\"</p>", optional = true,
            exampleValues = "generic_data_element_1 = 'myData1'")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenAdditionalWhereClause;

    // A null value falls back to tokenAdditionalWhereClause, while a configured empty string
    // replaces it with nothing. Only executeQueryForTokenFiltering reads this field.
    @StringProperty(description =
            "Same as the property \"Token Additional Where Clause\", but the additional WHERE clause of this " +
                    "property is <i>only</i> used to search tokens.",
            optional = true, exampleValues = "generic_data_element_1 = 'myData1'")
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private String tokenSearchAdditionalWhereClause;

    // Each entry contributes a column name and a literal SQL value that are spliced into the
    // insert text rather than bound. They are added before the "?" placeholders and take no
    // parameter index, so the binding order in prepareInsertTokenStatement stays aligned.
    @PluginListProperty(description =
            "<p>" +
                    "This property defines a list of name/value pairs used in insert statements when a new " +
                    "token record is inserted." +
                    "</p>\n" +
                    "<p>" +
                    "This allows you to add arbitrary fixed or dynamic values when a new record is created." +
                    "</p>\n" +
                    "<p>" +
                    "<b>Caution:</b> Make sure to appropriately escape values (e.g. use single quotes around strings).\n" +
                    "They are used as provided in the SQL insert statements. This allows calling database dependent functions\n" +
                    "(e.g. in order to get a sequence number, system date, etc). Also, do not use any of the standard fields\n" +
                    "of the token table." +
                    "</p>", optional = true)
    @GroupProperty(groupIdentifier = TOKEN_TABLE_SETTINGS)
    private List<DatabaseField> additionalTokenInsertData;

    @StringProperty(description = "The name of the database table containing the token assignments.", optional = false,
            suggestedValues = "token_assignment")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentTable;

    // Also serves as the marker for whether a LEFT JOIN row carries an assignment: loadToken
    // treats a NULL here as "token has no assignments", and a filter on assigned becomes a NULL /
    // NOT NULL test on it.
    @StringProperty(description = "The name of the column holding the identity referencing the assigned token (foreign key).",
            optional = false, suggestedValues = "ta_token_id")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColTokenId;

    // Together with the token id, the user identifies one assignment row in the update and delete
    // statements, and updateTokenAssignments matches in-memory and stored assignments by this
    // value.
    @StringProperty(description = "The name of the column holding the name of the user whom the token is assigned to.",
            optional = false, suggestedValues = "ta_user")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColUser;

    @StringProperty(description = "The name of the column holding the date of the assignment.",
            optional = false, suggestedValues = "ta_assignment_date")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColAssignmentDate;

    @StringProperty(description = "The name of the column holding the name of the user that did the assignment.",
            optional = false, suggestedValues = "ta_assignment_user")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColAssignmentUser;

    @StringProperty(description = "The name of the column holding the flag indicating whether a new token has been ordered.",
            optional = false, suggestedValues = "ta_order_new")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColOrderNew;

    @StringProperty(description = "The name of the column holding the name of the user that placed the order for a new token.",
            optional = false, suggestedValues = "ta_order_new_user")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColOrderNewUser;

    @StringProperty(description = "The name of the column holding the date where a new token was ordered.",
            optional = false, suggestedValues = "ta_order_new_date")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColOrderNewDate;

    // The order options set is written as one string through encodeStringSet. It is only included
    // in the insert when this name is non-blank, which isColOrderOptionsDefined checks.
    @StringProperty(description = "The name of the column holding the options of a token order.", optional = true,
            suggestedValues = "ta_order_options")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColOrderOptions;

    @StringProperty(description = "The name of the column holding additional token assignment information.", optional = true,
            suggestedValues = "ta_additional_information")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColAdditionalInformation;

    @StringProperty(description = "The name of the column holding the token assignment comments.", optional = true,
            suggestedValues = "ta_comment")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentColComment;

    // getTokenAssignmentAdditionalWhereClause wraps this condition so that rows without any
    // assignment still pass it under the LEFT JOIN.
    @StringProperty(description =
            "<p>" +
                    "Optional SQL query condition that is added to the WHERE clause when searching for, updating or " +
                    "deleting token assignments." +
                    "</p>\n" +
                    "<ul>\n" +
                    "<li>Example for an SQL query <i>without</i> additional WHERE clause: " +
                    "<code>SELECT * FROM token_assignment WHERE ta_user = 'user'</code></li>\n" +
                    "<li>Example for an SQL query <i>with</i> additional WHERE clause \"<code>foo()</code>\": " +
                    "<code>SELECT * FROM token_assignment WHERE ta_user = " +
                    "'user' AND foo()</code></li>\n" +
                    "</ul>",
            optional = true, exampleValues = "ta_comment = 'myComment1'")
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private String tokenAssignmentAdditionalWhereClause;

    // Works like additionalTokenInsertData but for assignment rows. The columns and literal values
    // are appended after all placeholder columns, so they never shift the indices bound in
    // insertTokenAssignmentInTx.
    @PluginListProperty(description =
            "<p>" +
                    "This property defines a list of name/value pairs used in insert statements when a new " +
                    "token assignment record is inserted." +
                    "</p>\n" +
                    "<p>" +
                    "This allows you to add arbitrary fixed or dynamic values when a new record is created." +
                    "</p>\n" +
                    "<p>" +
                    "<b>Caution:</b> Make sure to appropriately escape values (e.g. use single quotes around strings).\n" +
                    "They are used as provided in the SQL insert statements. This allows calling database dependent functions\n" +
                    "(e.g. in order to get a sequence number, system date, etc). Also, do not use any of the standard fields\n" +
                    "of the token assignment table." +
                    "</p>", optional = true)
    @GroupProperty(groupIdentifier = TOKEN_ASSIGNMENT_TABLE_SETTINGS)
    private List<DatabaseField> additionalTokenAssignmentInsertData;

    // Runs at configuration validation and delegates to OracleSequenceCheck, identifying the
    // data-source and sequence properties by their field-name constants.
    @ConfigurationValidator
    static void checkSequencePresentIfOracleDetected(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                                     Environment validationEnvironment) throws ConfigurationException {
        OracleSequenceCheck.oracleSequenceCheck(SQL_DATA_SOURCE_FIELD, TOKEN_SEQUENCE_FIELD)
                .check(config, env, context, validationEnvironment);
    }

    @Override
    protected DatabaseType getDbType() {
        return sqlDataSource.getDbType();
    }

    // A token that is already persisted is diffed and updated through updateInternal. Any other
    // token goes through insert, which requires its id to be null.
    @Override
    public void update(TokenBean token) throws NotFoundException, PersisterException {
        if (token.isPersisted()) {
            updateInternal(token);
        } else {
            insert(token);
        }
    }

    // Returns an empty string when nothing is configured. Otherwise, for a clause "ta_comment =
    // 'x'", table token_assignment and user column ta_user, it returns "(
    // (token_assignment.ta_user IS NULL ) OR ( ta_comment = 'x' ) )". The IS NULL branch keeps
    // tokens whose LEFT JOIN produced no assignment row.
    private String getTokenAssignmentAdditionalWhereClause() {
        return StringUtils.isNotBlank(tokenAssignmentAdditionalWhereClause) ?
                "( (" + tokenAssignmentTable + "." + tokenAssignmentColUser + " IS NULL ) OR ( "
                        + tokenAssignmentAdditionalWhereClause + " ) )" :
                "";
    }

    @VisibleForTesting
    SqlDataSource getSqlDataSource() {
        return sqlDataSource;
    }

    // These three checks decide both which optional assignment columns the insert lists and which
    // values it binds. Because both steps call the same check, the placeholders and the bindings
    // stay equal in number.
    private boolean isColOrderOptionsDefined() {
        return StringUtils.isNotBlank(tokenAssignmentColOrderOptions);
    }

    private boolean isColAddInfoDefined() {
        return StringUtils.isNotBlank(tokenAssignmentColAdditionalInformation);
    }

    private boolean isColCommentDefined() {
        return StringUtils.isNotBlank(tokenAssignmentColComment);
    }

    // Deletes one token row by id within its own transaction, honouring
    // tokenAdditionalWhereClause. Zero or several affected rows raise NotFoundException or
    // NotUniqueException before the commit is reached. A non-numeric id fails in parseTokenId with
    // NumberFormatException before any statement runs.
    @Override
    public void delete(String tokenId) throws NotFoundException, NotUniqueException, PersisterException {
        // Captured only so that the debug log can report how long the failed delete took.
        long startTime = System.currentTimeMillis();
        try (Connection conn = getConnection()) {
            StringBuilder sql = new StringBuilder()
                    .append("DELETE FROM ")
                    .append(tokenTable)
                    .append(" WHERE ")
                    .append(tokenColTokenId).append(" = ? ");
            appendWhereClause(sql, tokenAdditionalWhereClause);
            try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
                stmt.setLong(1, parseTokenId(tokenId));
                int changes = stmt.executeUpdate();
                if (changes == 0) {
                    throw new NotFoundException("Token with id '" + tokenId + "' not found");
                } else if (changes > 1) {
                    throw new NotUniqueException("Multiple tokens found with id '" + tokenId + "'");
                }
            }
            conn.commit();
        } catch (SQLException e) {
            LOG.debug("Caught exception while deleting token in DB after " +
                    (System.currentTimeMillis() - startTime) + " ms)", e);
            throw new PersisterException("Error while deleting token with id '" + tokenId + "'", e);
        }
    }

    // A token that was never persisted has no row, so deleting it is a no-op rather than a
    // NotFoundException.
    @Override
    public void delete(TokenBean token) throws NotFoundException, NotUniqueException, PersisterException {
        if (!token.isPersisted()) {
            return;
        }
        delete(token.getTokenId());
    }

    // Inserts the token row, copies the generated id into the caller's bean and inserts its
    // assignments, all in one transaction. The cast requires the caller's bean to be a
    // TokenBeanImpl.
    private void insert(TokenBean tokenToBeAdded) throws PersisterException {
        Preconditions.checkArgument(tokenToBeAdded.getTokenId() == null,
                "Token Id must not be set when inserting new token.");

        try (Connection conn = getConnection()) {
            try {
                // insert a new token
                TokenBean tokenFromDb = insertTokenInTrx(tokenToBeAdded, conn);
                ((TokenBeanImpl) tokenToBeAdded).setTokenId(tokenFromDb.getTokenId());

                // update its token assignments
                updateTokenAssignments(tokenToBeAdded, conn, tokenFromDb);

                conn.commit();
            } catch (SQLException | PersisterException e) {
                // Any failure in the transaction is rolled back before the exception leaves. The
                // outer catch only sees SQL errors from opening or closing the connection.
                throw tryRollbackAndRethrow(conn, "inserting new token and token assignment(s)", e);
            }
        } catch (SQLException e) {
            throw new PersisterException("Could not insert new token and token assignment(s): " + e.getMessage(), e);
        }
    }

    // Asks the driver to return the id column as a generated key, checks that exactly one row was
    // inserted, and then rereads the row through getInTrx on the same connection. The returned
    // bean therefore holds the values as the database stored them, including the id.
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private TokenBean insertTokenInTrx(TokenBean token, Connection conn) throws SQLException, PersisterException {
        String sql = getInsertTokenStatement();
        try (PreparedStatement stmt = conn.prepareStatement(sql, new String[] { tokenColTokenId })) {
            int insertCount = prepareInsertTokenStatement(token, stmt).executeUpdate();
            if (insertCount != 1) {
                throw new SQLException(String.format("Expected insert count of %s, but was %s.", 1, insertCount));
            }

            return getInTrx(Long.toString(getTokenId(stmt)), conn);
        } catch (ArrayIndexOutOfBoundsException e) {
            LOG.error(LogTypes.DATABASE_ACCESS,
                    "An error occurred that might be caused by an outdated Oracle JDBC driver. Please update to a driver with version > 6.",
                    e);
            throw e;
        }
    }

    // Expects exactly one generated key row. No row or a second row raises PersisterException, and
    // the key in the first column is returned as a long.
    private long getTokenId(PreparedStatement stmt) throws SQLException, PersisterException {
        try (ResultSet rs = stmt.getGeneratedKeys()) {

            if (!rs.next()) {
                throw new PersisterException("Could not retrieve last generated tokenId");
            }

            LOG.debug("Generated token ID: " + rs.getString(1));

            long tokenId = rs.getLong(1);
            if (rs.next()) {
                throw new PersisterException("Multiple Ids generated on insert token");
            }
            return tokenId;
        }
    }

    // Builds the insert column and value lists in a fixed order: first the optional sequence
    // literal, then the configured literal extras, then one "?" per configured standard column.
    // prepareInsertTokenStatement binds in this same order. For example, with sequence token_seq,
    // one extra (created, CURRENT_TIMESTAMP) and only type and serial_id configured, it yields
    // "INSERT INTO token (token_id,created,type,serial_id) VALUES
    // (token_seq.nextVal,CURRENT_TIMESTAMP,?,?)".
    private String getInsertTokenStatement() {
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();

        if (StringUtils.isNotBlank(tokenSequence)) {
            // Oracle specific handling for sequences and setting token ID before insert
            columns.add(tokenColTokenId);
            values.add(tokenSequence + ".nextVal");
        }
        // Set additional column data passed with config
        for (DatabaseField field : additionalTokenInsertData) {
            columns.add(field.getColumn());
            values.add(field.getValue());
        }
        addIfConfigured(columns, values, tokenColType);
        addIfConfigured(columns, values, tokenColSerialId);
        addIfConfigured(columns, values, tokenColActive);
        addIfConfigured(columns, values, tokenColActivationDate);
        addIfConfigured(columns, values, tokenColObsoletesTokenId);
        addIfConfigured(columns, values, tokenColValidityRangeLower);
        addIfConfigured(columns, values, tokenColValidityRangeUpper);
        addIfConfigured(columns, values, tokenColGenerationDate);
        addIfConfigured(columns, values, tokenColFirstUsageDate);
        addIfConfigured(columns, values, tokenColLatestUsageDate);
        addIfConfigured(columns, values, tokenColTotalUsages);
        addIfConfigured(columns, values, tokenColTokenData);
        addIfConfigured(columns, values, tokenColActivatesTokenId);
        addIfConfigured(columns, values, tokenColTrackingId);
        addIfConfigured(columns, values, tokenColGenericDataElement1);
        addIfConfigured(columns, values, tokenColGenericDataElement2);
        addIfConfigured(columns, values, tokenColGenericDataElement3);
        addIfConfigured(columns, values, tokenColGenericDataElement4);
        addIfConfigured(columns, values, tokenColGenericDataElement5);
        addIfConfigured(columns, values, tokenColGenericDataElement6);
        addIfConfigured(columns, values, tokenColGenericDataElement7);
        addIfConfigured(columns, values, tokenColGenericDataElement8);
        addIfConfigured(columns, values, tokenColGenericDataElement9);
        addIfConfigured(columns, values, tokenColGenericDataElement10);
        addIfConfigured(columns, values, tokenColGenericDataElement11);
        addIfConfigured(columns, values, tokenColGenericDataElement12);
        // With no columns at all, an insert of only default values is still needed so that the
        // database generates an id. SQL Server and PostgreSQL take the "DEFAULT VALUES" form, and
        // other databases get an empty VALUES list.
        if (columns.isEmpty()) {
            if (sqlDataSource.getDbType() == DatabaseType.MSSQL || sqlDataSource.getDbType() == DatabaseType.POSTGRESQL) {
                return "INSERT INTO " + tokenTable + " Default Values";
            }
            return "INSERT INTO " + tokenTable + " VALUES ()";
        }
        return "INSERT INTO " + tokenTable + " (" + Joiner.on(",").join(columns) + ") VALUES (" +
                Joiner.on(",").join(values) + ")";
    }

    // Lists only the configured columns whose in-memory value differs from the stored one, and
    // returns empty when none differ so that no UPDATE is issued. If only the active flag changed,
    // the result is "UPDATE token SET active = ? WHERE token_id = ? ". The column order here must
    // match prepareUpdateTokenStatement.
    private Optional<String> getUpdateTokenStatement(TokenBean tokenInMemory, TokenBean tokenFromDb) {
        List<String> columns = new ArrayList<>();

        addIfConfiguredAndChanged(columns, tokenColType, tokenInMemory.getType(), tokenFromDb.getType());
        addIfConfiguredAndChanged(columns, tokenColSerialId, tokenInMemory.getSerialId(), tokenFromDb.getSerialId());
        addIfConfiguredAndChanged(columns, tokenColActive, tokenInMemory.isActive(), tokenFromDb.isActive());
        addIfConfiguredAndChanged(columns, tokenColActivationDate, tokenInMemory.getActivationInstant(), tokenFromDb.getActivationInstant());
        addIfConfiguredAndChanged(columns, tokenColObsoletesTokenId, tokenInMemory.getObsoletesTokenId(), tokenFromDb.getObsoletesTokenId());
        addIfConfiguredAndChanged(columns, tokenColValidityRangeLower, tokenInMemory.getValidityRange().getFromInstant(), tokenFromDb.getValidityRange().getFromInstant());
        addIfConfiguredAndChanged(columns, tokenColValidityRangeUpper, tokenInMemory.getValidityRange().getToInstant(), tokenFromDb.getValidityRange().getToInstant());
        addIfConfiguredAndChanged(columns, tokenColGenerationDate, tokenInMemory.getGenerationInstant(), tokenFromDb.getGenerationInstant());
        addIfConfiguredAndChanged(columns, tokenColFirstUsageDate, tokenInMemory.getFirstUsageInstant(), tokenFromDb.getFirstUsageInstant());
        addIfConfiguredAndChanged(columns, tokenColLatestUsageDate, tokenInMemory.getLatestUsageInstant(), tokenFromDb.getLatestUsageInstant());
        addIfConfiguredAndChanged(columns, tokenColTotalUsages, tokenInMemory.getTotalUsages(), tokenFromDb.getTotalUsages());
        addIfConfiguredAndChanged(columns, tokenColTokenData, tokenInMemory.getTokenData(), tokenFromDb.getTokenData());
        addIfConfiguredAndChanged(columns, tokenColActivatesTokenId, tokenInMemory.getActivatesTokenId(), tokenFromDb.getActivatesTokenId());
        addIfConfiguredAndChanged(columns, tokenColTrackingId, tokenInMemory.getTrackingId(), tokenFromDb.getTrackingId());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement1, tokenInMemory.getGenericDataElement1(), tokenFromDb.getGenericDataElement1());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement2, tokenInMemory.getGenericDataElement2(), tokenFromDb.getGenericDataElement2());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement3, tokenInMemory.getGenericDataElement3(), tokenFromDb.getGenericDataElement3());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement4, tokenInMemory.getGenericDataElement4(), tokenFromDb.getGenericDataElement4());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement5, tokenInMemory.getGenericDataElement5(), tokenFromDb.getGenericDataElement5());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement6, tokenInMemory.getGenericDataElement6(), tokenFromDb.getGenericDataElement6());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement7, tokenInMemory.getGenericDataElement7(), tokenFromDb.getGenericDataElement7());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement8, tokenInMemory.getGenericDataElement8(), tokenFromDb.getGenericDataElement8());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement9, tokenInMemory.getGenericDataElement9(), tokenFromDb.getGenericDataElement9());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement10, tokenInMemory.getGenericDataElement10(), tokenFromDb.getGenericDataElement10());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement11, tokenInMemory.getGenericDataElement11(), tokenFromDb.getGenericDataElement11());
        addIfConfiguredAndChanged(columns, tokenColGenericDataElement12, tokenInMemory.getGenericDataElement12(), tokenFromDb.getGenericDataElement12());

        if (columns.isEmpty()) {
            return Optional.empty();  // no changes
        }

        return Optional.of("UPDATE " + tokenTable + " SET " +
                Joiner.on(",").join(
                        columns.stream().map(columnName -> columnName + " = ?").collect(Collectors.toList())) +
                " WHERE " + tokenColTokenId + " = ? ");
    }

    // Only these six assignment columns can change after insert; the assignment date and the
    // assigning user are never compared and so never rewritten. The row is addressed by token id
    // and user, in that placeholder order.
    private Optional<String> getUpdateTokenAssignmentStatement(TokenAssignment taInMemory, TokenAssignment taFromDb) {
        List<String> columns = new ArrayList<>();

        addIfConfiguredAndChanged(columns, tokenAssignmentColOrderNew, taInMemory.isOrderNew(), taFromDb.isOrderNew());
        addIfConfiguredAndChanged(columns, tokenAssignmentColOrderNewUser, taInMemory.getOrderNewUser(), taFromDb.getOrderNewUser());
        addIfConfiguredAndChanged(columns, tokenAssignmentColOrderNewDate, taInMemory.getOrderNewInstant(), taFromDb.getOrderNewInstant());
        addIfConfiguredAndChanged(columns, tokenAssignmentColOrderOptions, taInMemory.getOrderOptions(), taFromDb.getOrderOptions());
        addIfConfiguredAndChanged(columns, tokenAssignmentColAdditionalInformation, taInMemory.getAdditionalInformation(), taFromDb.getAdditionalInformation());
        addIfConfiguredAndChanged(columns, tokenAssignmentColComment, taInMemory.getComment(), taFromDb.getComment());

        if (columns.isEmpty()) {
            return Optional.empty();  // no changes
        }

        return Optional.of("UPDATE " + tokenAssignmentTable + " SET " +
                Joiner.on(",").join(
                        columns.stream().map(columnName -> columnName + " = ?").collect(Collectors.toList())) +
                " WHERE " + tokenAssignmentColTokenId + " = ? AND " + tokenAssignmentColUser + " = ? ");
    }

    // Recomputes the same configured-and-changed test for each column as
    // getUpdateTokenAssignmentStatement, so that a value is bound exactly when its "?" was
    // emitted. The shared AtomicInteger carries the running parameter index through the helper
    // calls.
    private PreparedStatement prepareUpdateTokenAssignmentStatement(PreparedStatement stmt, TokenAssignment taInMemory,
                                                                    TokenAssignment taFromDb, long tokenId) throws SQLException {
        AtomicInteger index = new AtomicInteger(0);

        setValue(stmt, index, taInMemory.isOrderNew(),
                columnConfiguredAndValueChanged(tokenAssignmentColOrderNew, taInMemory.isOrderNew(), taFromDb.isOrderNew()));
        setValue(stmt, index, taInMemory.getOrderNewUser(),
                columnConfiguredAndValueChanged(tokenAssignmentColOrderNewUser, taInMemory.getOrderNewUser(), taFromDb.getOrderNewUser()));
        setTimeStampOrNull(stmt, index, taInMemory.getOrderNewInstant(),
                columnConfiguredAndValueChanged(tokenAssignmentColOrderNewDate, taInMemory.getOrderNewInstant(), taFromDb.getOrderNewInstant()));
        setValue(stmt, index, taInMemory.getOrderOptions(),
                columnConfiguredAndValueChanged(tokenAssignmentColOrderOptions, taInMemory.getOrderOptions(), taFromDb.getOrderOptions()));
        setValue(stmt, index, taInMemory.getAdditionalInformation(),
                columnConfiguredAndValueChanged(tokenAssignmentColAdditionalInformation, taInMemory.getAdditionalInformation(),
                        taFromDb.getAdditionalInformation()));
        setValue(stmt, index, taInMemory.getComment(),
                columnConfiguredAndValueChanged(tokenAssignmentColComment, taInMemory.getComment(), taFromDb.getComment()));

        // The two key parameters come last, after all SET values. The user comes from the stored
        // assignment, which has the same user, since updateTokenAssignments paired them by user.
        stmt.setLong(index.incrementAndGet(), tokenId);
        stmt.setString(index.incrementAndGet(), taFromDb.getUser());
        return stmt;
    }

    // Appends the column name only when its value must be written, which keeps the statement text
    // in step with the binding helpers.
    private void addIfConfiguredAndChanged(List<String> columns, String columnName, Object valueInMemory, Object valueFromDb) {
        if (columnConfiguredAndValueChanged(columnName, valueInMemory, valueFromDb)) {
            columns.add(columnName);
        }
    }

    // Uses Objects.equals, so two nulls count as unchanged while null against a value counts as a
    // change. A column with an empty name never counts as changed.
    private boolean columnConfiguredAndValueChanged(String columnName, Object valueInMemory, Object valueFromDb) {
        return !Strings.isNullOrEmpty(columnName) && !Objects.equals(valueInMemory, valueFromDb);
    }

    // Each configured column gets a bind placeholder. Unconfigured columns leave both lists
    // untouched.
    private void addIfConfigured(List<String> columns, List<String> values, String columnName) {
        if (!Strings.isNullOrEmpty(columnName)) {
            columns.add(columnName);
            values.add("?");
        }
    }

    // Binds values in the exact order getInsertTokenStatement listed the placeholder columns. The
    // literal sequence and extra-data values take no index, so numbering starts at 1 with the
    // first configured standard column. Referenced token ids are turned from strings into Long or
    // null before binding.
    private PreparedStatement prepareInsertTokenStatement(TokenBean token, PreparedStatement stmt) throws SQLException {
        AtomicInteger index = new AtomicInteger(0);

        setValue(stmt, index, token.getType(), shouldSet(tokenColType));
        setValue(stmt, index, token.getSerialId(), shouldSet(tokenColSerialId));
        setValue(stmt, index, token.isActive(), shouldSet(tokenColActive));
        setTimeStampOrNull(stmt, index, token.getActivationInstant(), shouldSet(tokenColActivationDate));
        setValue(stmt, index, parseTokenId(token.getObsoletesTokenId()), shouldSet(tokenColObsoletesTokenId));
        setTimeStampOrNull(stmt, index, token.getValidityRange().getFromInstant(), shouldSet(tokenColValidityRangeLower));
        setTimeStampOrNull(stmt, index, token.getValidityRange().getToInstant(), shouldSet(tokenColValidityRangeUpper));
        setTimeStampOrNull(stmt, index, token.getGenerationInstant(), shouldSet(tokenColGenerationDate));
        setTimeStampOrNull(stmt, index, token.getFirstUsageInstant(), shouldSet(tokenColFirstUsageDate));
        setTimeStampOrNull(stmt, index, token.getLatestUsageInstant(), shouldSet(tokenColLatestUsageDate));
        setValue(stmt, index, token.getTotalUsages(), shouldSet(tokenColTotalUsages));
        setValue(stmt, index, token.getTokenData(), shouldSet(tokenColTokenData));
        setValue(stmt, index, parseTokenId(token.getActivatesTokenId()), shouldSet(tokenColActivatesTokenId));
        setValue(stmt, index, token.getTrackingId(), shouldSet(tokenColTrackingId));
        setValue(stmt, index, token.getGenericDataElement1(), shouldSet(tokenColGenericDataElement1));
        setValue(stmt, index, token.getGenericDataElement2(), shouldSet(tokenColGenericDataElement2));
        setValue(stmt, index, token.getGenericDataElement3(), shouldSet(tokenColGenericDataElement3));
        setValue(stmt, index, token.getGenericDataElement4(), shouldSet(tokenColGenericDataElement4));
        setValue(stmt, index, token.getGenericDataElement5(), shouldSet(tokenColGenericDataElement5));
        setValue(stmt, index, token.getGenericDataElement6(), shouldSet(tokenColGenericDataElement6));
        setValue(stmt, index, token.getGenericDataElement7(), shouldSet(tokenColGenericDataElement7));
        setValue(stmt, index, token.getGenericDataElement8(), shouldSet(tokenColGenericDataElement8));
        setValue(stmt, index, token.getGenericDataElement9(), shouldSet(tokenColGenericDataElement9));
        setValue(stmt, index, token.getGenericDataElement10(), shouldSet(tokenColGenericDataElement10));
        setValue(stmt, index, token.getGenericDataElement11(), shouldSet(tokenColGenericDataElement11));
        setValue(stmt, index, token.getGenericDataElement12(), shouldSet(tokenColGenericDataElement12));
        return stmt;
    }

    // The index only advances when the column is configured, matching the placeholder that
    // addIfConfigured or addIfConfiguredAndChanged emitted for it.
    private void setTimeStampOrNull(PreparedStatement stmt, AtomicInteger index, Instant instant, boolean shouldSet) throws SQLException {
        if (shouldSet) {
            setNanosFromInstant(stmt, index.incrementAndGet(), instant);
        }
    }

    // Applies the same empty-name test as addIfConfigured, so insert columns and insert bindings
    // agree.
    private boolean shouldSet(String columnName) {
        return !Strings.isNullOrEmpty(columnName);
    }

    /**
     * Update prepared statement with value. The parameter index will be increased.
     */
    private void setValue(PreparedStatement stmt, AtomicInteger index, Object value, boolean shouldSet) throws SQLException {
        // When shouldSet is false the index is not advanced, which is how a skipped column stays
        // out of the numbering.
        if (shouldSet) {
            if (value == null) {
                stmt.setNull(index.incrementAndGet(), Types.NULL);
                return;
            }
            if (value instanceof String) {
                stmt.setString(index.incrementAndGet(), (String) value);
            } else if (value instanceof Integer) {
                stmt.setInt(index.incrementAndGet(), (int) value);
            } else if (value instanceof Long) {
                stmt.setLong(index.incrementAndGet(), (long) value);
            } else if (value instanceof Boolean) {
                BooleanPersistencyHelper.setBoolean(stmt, index.incrementAndGet(), (boolean) value);
            } else if (value instanceof Set) {
                stmt.setString(index.incrementAndGet(), encodeStringSet((Set<String>) value));
            } else {
                // Types outside this list are rejected. Instants therefore never pass through here
                // and go through setTimeStampOrNull instead.
                throw new SQLException("Unsupported data type of value: " + value);
            }
        }
    }

    // Null passes through as null, so an absent reference binds as SQL NULL in setValue. A
    // non-numeric id throws NumberFormatException.
    private Long parseTokenId(String id) {
        return id != null ? Long.parseLong(id) : null;
    }

    // Reads the stored row on the same connection, derives the diff statement, writes the
    // assignment changes and then the token row, and commits once. Failures while reading happen
    // before anything is written and reach the outer catch, which wraps them without a rollback
    // attempt.
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private void updateInternal(TokenBean token) throws NotFoundException, PersisterException {

        Preconditions.checkArgument(token.isPersisted(),
                "Cannot update token that is not persisted.");
        long startTime = System.currentTimeMillis();

        try (Connection conn = getConnection()) {
            TokenBean db = getInTrx(token.getTokenId(), conn);
            Optional<String> update = getUpdateTokenStatement(token, db);
            try {
                // update the token assignments
                updateTokenAssignments(token, conn, db);

                // Update the token table
                if (update.isPresent()) {
                    try (PreparedStatement stmt = conn.prepareStatement(update.get())) {
                        int updateCount = prepareUpdateTokenStatement(stmt, token, db).executeUpdate();
                        // The row was just read in this transaction, so a count of zero means it
                        // vanished or is excluded between the read and the write. In either case
                        // the assignment changes are rolled back with it.
                        if (updateCount < 1) {
                            throw new NotFoundException(String.format("Token with ID %s not found.", token.getTokenId()));
                        } else if (updateCount > 1) {
                            throw new NotUniqueException(String.format("Multiple tokens with ID %s found.", token.getTokenId()));
                        }
                    }
                }
                conn.commit();
            } catch (SQLException | PersisterException e) {
                LOG.debug("Caught exception while updating token in DB after " +
                        (System.currentTimeMillis() - startTime) + " ms)", e);
                throw tryRollbackAndRethrow(conn, "updating token", e);
            }
        } catch (SQLException e) {
            throw new PersisterException("Error while updating token (" + e.getMessage() + ")", e);
        }
    }

    // Mirrors getUpdateTokenStatement column by column. Each value is bound only under the same
    // configured-and-changed test, and the stored token's id is bound last for the WHERE
    // placeholder.
    private PreparedStatement prepareUpdateTokenStatement(PreparedStatement stmt, TokenBean tokenInMemory, TokenBean tokenFromDb) throws SQLException {
        AtomicInteger index = new AtomicInteger(0);

        setValue(stmt, index, tokenInMemory.getType(),
                columnConfiguredAndValueChanged(tokenColType, tokenInMemory.getType(), tokenFromDb.getType()));
        setValue(stmt, index, tokenInMemory.getSerialId(),
                columnConfiguredAndValueChanged(tokenColSerialId, tokenInMemory.getSerialId(), tokenFromDb.getSerialId()));
        setValue(stmt, index, tokenInMemory.isActive(),
                columnConfiguredAndValueChanged(tokenColActive, tokenInMemory.isActive(), tokenFromDb.isActive()));
        setTimeStampOrNull(stmt, index, tokenInMemory.getActivationInstant(),
                columnConfiguredAndValueChanged(tokenColActivationDate, tokenInMemory.getActivationInstant(), tokenFromDb.getActivationInstant()));
        setValue(stmt, index, parseTokenId(tokenInMemory.getObsoletesTokenId()),
                columnConfiguredAndValueChanged(tokenColObsoletesTokenId, tokenInMemory.getObsoletesTokenId(), tokenFromDb.getObsoletesTokenId()));
        setTimeStampOrNull(stmt, index, tokenInMemory.getValidityRange().getFromInstant(),
                columnConfiguredAndValueChanged(tokenColValidityRangeLower, tokenInMemory.getValidityRange().getFromInstant(), tokenFromDb.getValidityRange().getFromInstant()));
        setTimeStampOrNull(stmt, index, tokenInMemory.getValidityRange().getToInstant(),
                columnConfiguredAndValueChanged(tokenColValidityRangeUpper, tokenInMemory.getValidityRange().getToInstant(), tokenFromDb.getValidityRange().getToInstant()));
        setTimeStampOrNull(stmt, index, tokenInMemory.getGenerationInstant(),
                columnConfiguredAndValueChanged(tokenColGenerationDate, tokenInMemory.getGenerationInstant(), tokenFromDb.getGenerationInstant()));
        setTimeStampOrNull(stmt, index, tokenInMemory.getFirstUsageInstant(),
                columnConfiguredAndValueChanged(tokenColFirstUsageDate, tokenInMemory.getFirstUsageInstant(), tokenFromDb.getFirstUsageInstant()));
        setTimeStampOrNull(stmt, index, tokenInMemory.getLatestUsageInstant(),
                columnConfiguredAndValueChanged(tokenColLatestUsageDate, tokenInMemory.getLatestUsageInstant(), tokenFromDb.getLatestUsageInstant()));
        setValue(stmt, index, tokenInMemory.getTotalUsages(),
                columnConfiguredAndValueChanged(tokenColTotalUsages, tokenInMemory.getTotalUsages(), tokenFromDb.getTotalUsages()));
        setValue(stmt, index, tokenInMemory.getTokenData(),
                columnConfiguredAndValueChanged(tokenColTokenData, tokenInMemory.getTokenData(), tokenFromDb.getTokenData()));
        setValue(stmt, index, parseTokenId(tokenInMemory.getActivatesTokenId()),
                columnConfiguredAndValueChanged(tokenColActivatesTokenId, tokenInMemory.getActivatesTokenId(), tokenFromDb.getActivatesTokenId()));
        setValue(stmt, index, tokenInMemory.getTrackingId(),
                columnConfiguredAndValueChanged(tokenColTrackingId, tokenInMemory.getTrackingId(), tokenFromDb.getTrackingId()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement1(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement1, tokenInMemory.getGenericDataElement1(), tokenFromDb.getGenericDataElement1()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement2(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement2, tokenInMemory.getGenericDataElement2(), tokenFromDb.getGenericDataElement2()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement3(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement3, tokenInMemory.getGenericDataElement3(), tokenFromDb.getGenericDataElement3()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement4(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement4, tokenInMemory.getGenericDataElement4(), tokenFromDb.getGenericDataElement4()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement5(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement5, tokenInMemory.getGenericDataElement5(), tokenFromDb.getGenericDataElement5()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement6(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement6, tokenInMemory.getGenericDataElement6(), tokenFromDb.getGenericDataElement6()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement7(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement7, tokenInMemory.getGenericDataElement7(), tokenFromDb.getGenericDataElement7()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement8(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement8, tokenInMemory.getGenericDataElement8(), tokenFromDb.getGenericDataElement8()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement9(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement9, tokenInMemory.getGenericDataElement9(), tokenFromDb.getGenericDataElement9()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement10(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement10, tokenInMemory.getGenericDataElement10(), tokenFromDb.getGenericDataElement10()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement11(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement11, tokenInMemory.getGenericDataElement11(), tokenFromDb.getGenericDataElement11()));
        setValue(stmt, index, tokenInMemory.getGenericDataElement12(),
                columnConfiguredAndValueChanged(tokenColGenericDataElement12, tokenInMemory.getGenericDataElement12(), tokenFromDb.getGenericDataElement12()));
        stmt.setLong(index.incrementAndGet(), parseTokenId(tokenFromDb.getTokenId()));
        return stmt;
    }

    // Reconciles assignments by user in three ways. For example, with in-memory users {alice, bob}
    // and stored users {bob, carol}, alice is inserted, bob is updated only if a compared column
    // differs, and carol is deleted. All statements run on the caller's connection and are
    // committed or rolled back by the caller.
    private void updateTokenAssignments(TokenBean tokenInMemory, Connection conn, TokenBean tokenInDb)
            throws SQLException, PersisterException {
        for (TokenAssignment ta : tokenInMemory.getAssignments()) {
            if (!tokenInDb.isAssigned(ta.getUser())) {
                insertTokenAssignmentInTx(conn, tokenInDb, ta);
            } else {
                TokenAssignment dbTa = tokenInDb.getAssignmentForUser(ta.getUser());
                updateTokenAssignmentInTrx(conn, tokenInDb, ta, dbTa);
            }
        }
        for (TokenAssignment dbTa : tokenInDb.getAssignments()) {
            if (!tokenInMemory.isAssigned(dbTa.getUser())) {
                deleteTokenAssignmentInTx(conn, tokenInDb, dbTa);
            }
        }
    }

    // Every caller gets a fresh connection with writes allowed and auto-commit off. Each public
    // operation is therefore one explicit transaction that must end in commit or rollback, and the
    // read paths switch the connection back to read-only themselves.
    private Connection getConnection() throws SQLException {
        Connection conn = sqlDataSource.getConnection();
        conn.setReadOnly(false);
        conn.setAutoCommit(false);
        return conn;
    }

    // Returns without touching the database when no compared column differs. Otherwise it expects
    // exactly one affected row for the token-and-user key.
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private void updateTokenAssignmentInTrx(Connection conn, TokenBean db, TokenAssignment ta, TokenAssignment dbTa)
            throws PersisterException, SQLException {

        Optional<String> updateStatement = getUpdateTokenAssignmentStatement(ta, dbTa);
        if (updateStatement.isEmpty()) {
            return; // no changes
        }

        try (PreparedStatement stmt = conn.prepareStatement(updateStatement.get())) {
            int updateCount = prepareUpdateTokenAssignmentStatement(stmt, ta, dbTa, parseTokenId(db.getTokenId())).executeUpdate();
            if (updateCount < 1) {
                throw new NotFoundException(String.format("Token assignment with ID %s, %s not found.", db.getTokenId(), dbTa.getUser()));
            } else if (updateCount > 1) {
                throw new NotUniqueException(String.format("Multiple token assignments with ID %s, %s found.", db.getTokenId(), dbTa.getUser()));
            }
        }
    }

    // Deletes the single row for this token and user. Zero or several matching rows raise
    // PersisterException, which makes the surrounding transaction roll back.
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private void deleteTokenAssignmentInTx(Connection conn, TokenBean token, TokenAssignment ta) throws SQLException, PersisterException {
        String sql = "DELETE FROM " + tokenAssignmentTable + " WHERE " + tokenAssignmentColTokenId + " = ? AND "
                + tokenAssignmentColUser + " = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, parseTokenId(token.getTokenId()));
            stmt.setString(2, ta.getUser());
            int deleteResult = stmt.executeUpdate();
            if (deleteResult == 0) {
                throw new PersisterException(
                        "TokenAssignment not found for user '" + ta.getUser() + "' and token '" + token.getTokenId() + "'");
            }
            if (deleteResult > 1) {
                throw new PersisterException(
                        "Multiple TokenAssignments found for user '" + ta.getUser() + "' and token '" + token.getTokenId() + "'");
            }
        }
    }

    // Builds the column list with seven fixed columns, then the optional order-options,
    // additional-information and comment columns, then the literal extras. For example, with only
    // the comment column configured and no extras, it emits eight columns and "?,?,?,?,?,?,?,?",
    // and the bindings end at index 8.
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private void insertTokenAssignmentInTx(Connection conn, TokenBean token, TokenAssignment ta) throws SQLException, PersisterException {
        StringBuilder sql = new StringBuilder();
        StringBuilder vals = new StringBuilder("?,?,?,?,?,?,?");
        sql.append("INSERT INTO ").append(tokenAssignmentTable).append('(').append(tokenAssignmentColTokenId).append(',').append(
                        tokenAssignmentColUser).append(',').append(tokenAssignmentColAssignmentDate).append(',').append(tokenAssignmentColAssignmentUser)
                .append(',').append(tokenAssignmentColOrderNew).append(',').append(tokenAssignmentColOrderNewUser).append(',')
                .append(tokenAssignmentColOrderNewDate);

        if (isColOrderOptionsDefined()) {
            sql.append(',').append(tokenAssignmentColOrderOptions);
            vals.append(",?");
        }

        if (isColAddInfoDefined()) {
            sql.append(',').append(tokenAssignmentColAdditionalInformation);
            vals.append(",?");
        }

        if (isColCommentDefined()) {
            sql.append(',').append(tokenAssignmentColComment);
            vals.append(",?");
        }

        // Set additional column/data passed with config
        for (DatabaseField additional : additionalTokenAssignmentInsertData) {
            sql.append(',').append(additional.getColumn());
            vals.append(", ").append(additional.getValue());
        }

        sql.append(") VALUES (").append(vals).append(')');

        try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            int idx = 0;
            // These seven bindings follow the fixed column order written above. The optional ones
            // that follow use the same three checks in the same order as the column list.
            stmt.setLong(++idx, parseTokenId(token.getTokenId()));
            stmt.setString(++idx, ta.getUser());
            setNanosFromInstant(stmt, ++idx, ta.getAssignmentInstant());
            stmt.setString(++idx, ta.getAssignmentUser());
            BooleanPersistencyHelper.setBoolean(stmt, ++idx, ta.isOrderNew());
            stmt.setString(++idx, ta.getOrderNewUser());
            setNanosFromInstant(stmt, ++idx, ta.getOrderNewInstant());

            if (isColOrderOptionsDefined()) {
                stmt.setString(++idx, encodeStringSet(ta.getOrderOptions()));
            }

            if (isColAddInfoDefined()) {
                stmt.setString(++idx, ta.getAdditionalInformation());
            }

            if (isColCommentDefined()) {
                stmt.setString(++idx, ta.getComment());
            }

            // An insert reporting anything other than one row is treated as failure, so the
            // caller's transaction is rolled back.
            int insertResult = stmt.executeUpdate();
            if (insertResult != 1) {
                throw new PersisterException("Could not insert TokenAssignment for user '" + ta.getUser() + "' and token '" + token.getTokenId() + "'");
            }
        }
    }

    // Only counts when neither an active filter nor a limit is set, because both would distort the
    // totals. It also rejects assignment filters through assertNoAssignmentFilter. It runs two
    // queries, each on its own connection and transaction: overall and active counts on the token
    // table alone, then active and inactive counts over the join with assignments.
    @Override
    public TokenStatistics getStatistics(TokenFilter filter) throws PersisterException {
        if (filter.getActive() == null && !filter.getLimit().isPresent()) {
            assertNoAssignmentFilter(filter);

            ResultHandler<Pair<Long, Long>> resultHandler = rs -> {
                // Aggregate queries always return one row, so the cursor is advanced without
                // checking the result.
                rs.next();
                long total = rs.getLong("total");
                long active = rs.getLong("active");
                return Pair.pair(total, active);
            };

            Pair<Long, Long> totalCounts = executeQueryWithoutAssignments(filter, getCountPartWithoutAssignment(), resultHandler, new LinkedList<>());
            Pair<Long, Long> assignedCounts = executeQuery(filter, getCountPart(), rs -> {
                rs.next();
                long assignedActive = rs.getLong("assigned_active");
                long assignedInactive = rs.getLong("assigned_inactive");
                return Pair.pair(assignedActive, assignedInactive);
            });

            // The four numbers are passed in the order total, active, assigned-active,
            // assigned-inactive.
            return new TokenStatistics(totalCounts.getFirst(), totalCounts.getSecond(), assignedCounts.getFirst(), assignedCounts.getSecond());
        }
        throw new PersisterException("Error counting tokens. Must not set 'active' or 'limit' in token filter.");
    }

    // Queries the token table without any join, so the returned beans carry no assignments.
    // Filters that need the assignment table are rejected up front.
    @Override
    public List<TokenBean> getWithoutAssignment(TokenFilter filter) throws PersisterException {
        assertNoAssignmentFilter(filter);

        return executeQueryWithoutAssignments(filter, getSelectPartWithoutAssignment(), getTokensHandler(filter, this::loadTokenWithoutAssignment), new LinkedList<>());
    }

    @Override
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    public List<TokenBean> get(TokenFilter filter) throws PersisterException {
        // A filter asking for unassigned tokens needs no assignment columns, so it takes the
        // join-free path. Every other filter uses the LEFT JOIN and loadToken, which folds each
        // token's assignment rows into one bean.
        if (Boolean.FALSE.equals(filter.getAssigned())) {
            return getWithoutAssignment(filter);
        }

        return getTokens(filter, getSelectPart(), this::loadToken);
    }

    private List<TokenBean> getTokens(TokenFilter filter, StringBuilder selectPart,
                                      TokenBeanProvider provider) throws PersisterException {
        return executeQuery(filter, selectPart, getTokensHandler(filter, provider));
    }

    // The handler moves to the first row once, then calls the provider repeatedly. Each call must
    // consume all rows of one token and leave the cursor on the next token's first row or past the
    // end. The SQL limit counts result rows while this loop counts tokens, so a joined token that
    // spans several rows still counts as one.
    private ResultHandler<List<TokenBean>> getTokensHandler(TokenFilter filter, TokenBeanProvider provider) {
        return rs -> {
            List<TokenBean> result = new LinkedList<>();
            if (rs.next()) {
                while (!limitReached(result.size(), filter.getLimit()) && !rs.isAfterLast()) {
                    TokenBean token = provider.loadToken(rs);
                    result.add(token);
                }
            }
            return result;
        };
    }

    // Adds the conditions that need the joined assignment columns, then hands off to
    // executeQueryForTokenFiltering for the token-level conditions. The user value enters
    // sqlValues before any token-level value, matching the order of its placeholder in the text.
    private <T> T executeQuery(TokenFilter filter, StringBuilder selectPart, ResultHandler<T> handler)
            throws PersisterException {
        long startTime = System.currentTimeMillis();
        StringBuilder sql = new StringBuilder(selectPart);
        List<Object> sqlValues = new LinkedList<>();
        appendWhereClause(sql, getTokenAssignmentAdditionalWhereClause());
        if (filter.getAssigned() != null) {
            // An assigned value of TRUE becomes "assignment token id IS NOT NULL" on the LEFT
            // JOIN, and FALSE becomes "IS NULL".
            appendWhereClauseForNull(sql, tokenAssignmentColTokenId,
                    filter.getAssigned() ? NOT_NULL : NULL);
        }
        if (filter.getUser() != null) {
            /* add token assignment filter */
            if (filter.isSingleUserPerToken()) {
                // With one user per token, equality on the joined user column suffices. Otherwise
                // an EXISTS subquery selects the tokens without narrowing the joined rows, so
                // loadToken still receives every user assigned to a matching token.
                appendFilterWhereClause(sql, tokenAssignmentColUser);
            } else {
                appendTokenAssignmentStringFilterWhereClause(sql, tokenAssignmentColUser);
            }
            sqlValues.add(filter.getUser());
        }

        return executeQueryForTokenFiltering(filter, sql, handler, sqlValues, startTime);
    }

    // Without a join the assignment table is only reached through a NOT EXISTS subquery when
    // unassigned tokens are requested. The caller passes the list that collects the bound values.
    private <T> T executeQueryWithoutAssignments(TokenFilter filter, StringBuilder selectPart,
                                                 ResultHandler<T> handler, List<Object> sqlValues) throws PersisterException {
        StringBuilder sql = new StringBuilder(selectPart);
        if (Boolean.FALSE.equals(filter.getAssigned())) {
            appendWhereClauseForUnassignedToken(sql);
        }
        return executeQueryForTokenFiltering(filter, sql, handler, sqlValues, System.currentTimeMillis());
    }

    // Appends the token-level conditions and keeps sqlValues in the same order as their
    // placeholders. It then binds the values starting at index 1, runs the query on a read-only
    // connection and passes the open result set to the handler before committing.
    private <T> T executeQueryForTokenFiltering(TokenFilter filter, StringBuilder existingQuery,
                                                ResultHandler<T> handler, List<Object> sqlValues, long startTime) throws PersisterException {
        StringBuilder sql = new StringBuilder(existingQuery);

        // Add database token filter
        if (tokenSearchAdditionalWhereClause != null) { // null = not configured, EMPTY where clause = explicitly configured empty where clause
            appendWhereClause(sql, tokenSearchAdditionalWhereClause);
        } else {
            appendWhereClause(sql, tokenAdditionalWhereClause);
        }
        if (filter.getType() != null) {
            // Types that match a KnownTokenTypes id are written into the SQL as a quoted literal,
            // while any other type is bound as a parameter.
            if (isKnownFilterType(filter)) {  // known token types are inlined as literals
                appendAndOrWhere(sql);
                sql.append(tokenColType).append(" = '").append(filter.getType()).append('\'');
            } else {
                appendFilterWhereClause(sql, tokenColType);
                sqlValues.add(filter.getType());
            }
        }
        if (filter.getTokenId() != null) {
            appendFilterWhereClause(sql, tokenColTokenId);
            sqlValues.add(filter.getTokenId());
        }
        if (filter.getSerialId() != null) {
            appendFilterWhereClause(sql, tokenColSerialId);
            sqlValues.add(filter.getSerialId());
        }
        if (filter.getActive() != null) {
            appendAndOrWhere(sql);
            sql.append(tokenColActive).append(" = ?");
            sqlValues.add(filter.getActive());
        }
        if (filter.getObsoletesToken() != null) {
            appendAndOrWhere(sql);
            sql.append(tokenColObsoletesTokenId).append(" = ?");
            // The referenced token's string id is converted to Long so that it binds through
            // setLong like the stored numeric column.
            sqlValues.add(parseTokenId(filter.getObsoletesToken().getTokenId()));
        }
        if (filter.getObsoletesOtherToken() != null) {
            appendWhereClauseForNull(sql, tokenColObsoletesTokenId,
                    filter.getObsoletesOtherToken() ? NOT_NULL : NULL);
        }
        // The filter is applied only when a tracking column is configured; otherwise the tracking
        // id is silently ignored.
        if (filter.getTrackingId() != null && StringUtils.isNotEmpty(tokenColTrackingId)) {
            appendFilterWhereClause(sql, tokenColTrackingId);
            sqlValues.add(filter.getTrackingId());
        }
        if (filter.getGenericDataElement1() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement1, filter.getGenericDataElement1());
        }
        if (filter.getGenericDataElement2() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement2, filter.getGenericDataElement2());
        }
        if (filter.getGenericDataElement3() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement3, filter.getGenericDataElement3());
        }
        if (filter.getGenericDataElement4() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement4, filter.getGenericDataElement4());
        }
        if (filter.getGenericDataElement5() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement5, filter.getGenericDataElement5());
        }
        if (filter.getGenericDataElement6() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement6, filter.getGenericDataElement6());
        }
        if (filter.getGenericDataElement7() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement7, filter.getGenericDataElement7());
        }
        if (filter.getGenericDataElement8() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement8, filter.getGenericDataElement8());
        }
        if (filter.getGenericDataElement9() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement9, filter.getGenericDataElement9());
        }
        if (filter.getGenericDataElement10() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement10, filter.getGenericDataElement10());
        }
        if (filter.getGenericDataElement11() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement11, filter.getGenericDataElement11());
        }
        if (filter.getGenericDataElement12() != null) {
            appendFilterWhereClause(sql, sqlValues, tokenColGenericDataElement12, filter.getGenericDataElement12());
        }
        // The comparison is inclusive: a maximum of 3 binds 3 to "<= ?" and keeps tokens used 0 to
        // 3 times.
        if (filter.getMaxTotalUsages() != null) {
            Integer search = filter.getMaxTotalUsages();
            appendAndOrWhere(sql);
            sql.append(tokenColTotalUsages).append(" <= ?");
            sqlValues.add(search);
        }

        // The limit must come after every condition, because the dialect forms appended by
        // appendLimitClause close the statement.
        appendLimitClause(sql, filter.getLimit());
        try (Connection conn = getConnection()) {
            // getConnection enabled writes, so the search explicitly switches this connection back
            // to read-only.
            conn.setReadOnly(true);

            try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
                int index = 1;
                for (Object value : sqlValues) {
                    if (value instanceof String) {
                        stmt.setString(index++, (String) value);
                    } else if (value instanceof Integer) {
                        stmt.setInt(index++, (Integer) value);
                    } else if (value instanceof Long) {
                        stmt.setLong(index++, (Long) value);
                    } else if (value instanceof Boolean) {
                        BooleanPersistencyHelper.setBoolean(stmt, index++, (Boolean) value);
                    } else {
                        // Any other value type, for example a non-string filter token id, is left
                        // to the driver through setObject.
                        stmt.setObject(index++, value);
                    }
                }

                try (ResultSet rs = stmt.executeQuery()) {
                    return handler.handle(rs);
                } finally {
                    // The commit in the finally block runs only after the handler has finished
                    // reading the result set, and it runs even when the handler throws.
                    conn.commit();
                }
            } catch (SQLException e) {
                LOG.debug("Caught exception while searching token in DB after " + (System.currentTimeMillis() - startTime) + " ms)", e);
                throw tryRollbackAndRethrow(conn, "searching token", e);
            }
        } catch (SQLException e) {
            throw new PersisterException("Error while searching token (" + e.getMessage() + ")", e);
        }
    }

    // Adds the dialect's row limit: for a limit of 10 this is " LIMIT 10" on MySQL, MariaDB, H2
    // and PostgreSQL, " FETCH FIRST 10 ROWS ONLY" on Oracle, and OFFSET/FETCH on SQL Server. On
    // SQL Server, OFFSET/FETCH requires an ORDER BY, which "(SELECT NULL)" supplies without
    // imposing an order.
    private void appendLimitClause(StringBuilder sql, Optional<Integer> limit) {
        if (limit.isEmpty()) {
            return;
        }
        switch (sqlDataSource.getDbType()) {
            case MYSQL, MARIADB, H2, POSTGRESQL  -> sql.append(" LIMIT ").append(limit.get());
            case ORACLE  -> sql.append(" FETCH FIRST ").append(limit.get()).append(" ROWS ONLY");
            case MSSQL -> sql.append(" ORDER BY (SELECT NULL) OFFSET 0 ROWS FETCH FIRST ").append(limit.get())
                    .append(" ROWS ONLY");
            // DB2 and unknown databases get no SQL limit, so only the token count check in
            // getTokensHandler enforces it.
            case DB2, UNKNOWN -> {
                // fallback to unlimited
            }
            default -> throw new IllegalStateException("Unhandled database type: " + sqlDataSource.getDbType());
        }
    }

    // An absent limit never stops the loop. With a limit of 2, sizes 0 and 1 continue and size 2
    // stops.
    private boolean limitReached(int resultCount, Optional<Integer> limit) {
        if (limit.isEmpty()) {
            return false;
        }
        return resultCount >= limit.get();
    }

    // Returns the exception instead of throwing it, so that callers can write "throw
    // tryRollbackAndRethrow(...)" and the compiler sees the branch end. A failed rollback is
    // thrown instead and the original exception is only logged. A PersisterException is returned
    // unchanged, and other exceptions are wrapped with the given description.
    private PersisterException tryRollbackAndRethrow(Connection conn, String description, Exception originalException)
            throws PersisterException {
        // try to rollback, but prefer original exception
        try {
            if (conn != null && !conn.isClosed()) {
                conn.rollback();
            }
        } catch (SQLException e) {
            LOG.warn(LogTypes.DATABASE_ACCESS,
                    "Failed to rollback transaction: " + e.getMessage() + ". Original exception was: " + originalException.getMessage(),
                    originalException);
            throw new PersisterException("Error while rolling back transaction because of handling another exception",
                    e);
        }
        if (originalException instanceof PersisterException) {
            return (PersisterException) originalException;
        }
        return new PersisterException("Exception while " + description + ": " + originalException.getMessage(), originalException);
    }

    // Counts all token rows and, through the CASE expression, those whose active column equals 1.
    // Filter conditions are appended after the FROM clause by the shared query path.
    private StringBuilder getCountPartWithoutAssignment() {
        return new StringBuilder()
                .append("SELECT ")
                .append("COUNT(*) AS total, ")
                .append("COUNT(CASE WHEN ").append(tokenColActive).append(" = 1 THEN 1 END) AS active ")
                .append("FROM ")
                .append(tokenTable);
    }

    // The INNER JOIN keeps only tokens that have assignment rows and counts joined rows, so a
    // token with two assignment rows contributes two to its active or inactive count. Rows whose
    // active value is neither 1 nor 0 fall into neither count.
    private StringBuilder getCountPart() {
        return new StringBuilder()
                .append("SELECT ")
                .append("COUNT(CASE WHEN ").append(tokenColActive).append(" = 1 THEN 1 END) AS assigned_active, ")
                .append("COUNT(CASE WHEN ").append(tokenColActive).append(" = 0 THEN 1 END) AS assigned_inactive ")
                .append("FROM ")
                .append(tokenTable)
                .append(" INNER JOIN ")
                .append(tokenAssignmentTable)
                .append(" ON ")
                .append(tokenTable)
                .append('.')
                .append(tokenColTokenId)
                .append(" = ")
                .append(tokenAssignmentTable)
                .append('.')
                .append(tokenAssignmentColTokenId);
    }

    private StringBuilder getSelectPartWithoutAssignment() {
        return new StringBuilder()
                .append("SELECT * FROM ")
                .append(tokenTable);
    }

    // SELECT * over the LEFT JOIN returns one row per assignment, or a single row with NULL
    // assignment columns for a token without assignments. loadToken and loadTokenBean read the
    // columns by their configured names.
    private StringBuilder getSelectPart() {
        return new StringBuilder()
                .append("SELECT * FROM ")
                .append(tokenTable)
                .append(" LEFT JOIN ")
                .append(tokenAssignmentTable)
                .append(" ON ")
                .append(tokenTable)
                .append('.')
                .append(tokenColTokenId)
                .append(" = ")
                .append(tokenAssignmentTable)
                .append('.')
                .append(tokenAssignmentColTokenId);
    }

    // Produces a correlated EXISTS subquery on the assignment table, followed by the equality on
    // the given column that appendFilterWhereClause adds, and closes the parenthesis afterwards.
    // The caller adds the bound value.
    private void appendTokenAssignmentStringFilterWhereClause(StringBuilder sql, String columnName) {
        appendAndOrWhere(sql);
        sql.append("EXISTS (SELECT ").append(tokenAssignmentColUser).append(" FROM ").append(tokenAssignmentTable).append(" WHERE ").append(
                tokenAssignmentColTokenId).append(" = ").append(tokenColTokenId);
        appendFilterWhereClause(sql, columnName);
        sql.append(')');
    }

    // A null-style filter adds only an IS NULL or IS NOT NULL test and binds nothing. A value
    // filter adds "column = ?" and its value in the same step, so placeholders and values stay
    // paired.
    private void appendFilterWhereClause(StringBuilder sql, List<Object> sqlValues, String columnName,
                                         GenericDataElementFilter search) {
        if (search.isNullFilter()) {
            appendWhereClauseForNull(sql, columnName, search.getNullableFilter());
        } else {
            appendFilterWhereClause(sql, columnName);
            sqlValues.add(search.getSearchValue());
        }
    }

    private void appendFilterWhereClause(StringBuilder sql, String columnName) {
        appendAndOrWhere(sql);
        sql.append(columnName).append(" = ?");
    }

    // Any NullableFilter other than NULL is rendered as IS NOT NULL.
    private void appendWhereClauseForNull(StringBuilder sql, String columnName, NullableFilter nullableFilter) {
        appendAndOrWhere(sql);
        sql.append(columnName);
        if (nullableFilter == NULL) {
            sql.append(" IS NULL");
        } else {
            sql.append(" IS NOT NULL");
        }
    }

    // Selects tokens with no assignment row by a correlated subquery that qualifies both id
    // columns with their table names. The join-free query needs this because it has no joined NULL
    // columns to test.
    private void appendWhereClauseForUnassignedToken(StringBuilder sql) {
        appendAndOrWhere(sql);
        sql.append(" NOT EXISTS (SELECT ").append(tokenAssignmentColTokenId)
                .append(" FROM ").append(tokenAssignmentTable).append(" WHERE ")
                .append(tokenAssignmentTable).append(".").append(tokenAssignmentColTokenId).append("=")
                .append(tokenTable).append(".").append(tokenColTokenId)
                .append(")");
    }

    // Reads one token with its assignments in a short read-only transaction. On failure the
    // rollback helper either returns the original PersisterException or wraps any other exception
    // with the quoted id.
    @Override
    public TokenBean get(String tokenId) throws NotFoundException, PersisterException {
        try (Connection conn = getConnection()) {
            conn.setReadOnly(true);

            try {
                TokenBean token = getInTrx(tokenId, conn);
                conn.commit();
                return token;
            } catch (SQLException | PersisterException e) {
                throw tryRollbackAndRethrow(conn, "searching token " + LogUtil.quote(tokenId), e);
            }
        } catch (SQLException e) {
            throw new PersisterException("Error while searching token " + LogUtil.quote(tokenId) + ": " + e.getMessage(), e);
        }
    }

    // Appends the token and assignment where clauses after the id condition and returns the first
    // matching row folded with all its assignment rows. It uses the caller's connection, so it
    // sees uncommitted changes from the same transaction.
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private TokenBean getInTrx(String tokenId, Connection conn) throws SQLException, NotFoundException {
        StringBuilder sql = new StringBuilder();
        sql.append(getSelectPart()).append(" WHERE ").append(tokenColTokenId).append(" = ?");
        appendWhereClause(sql, tokenAdditionalWhereClause);
        appendWhereClause(sql, getTokenAssignmentAdditionalWhereClause());

        try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            stmt.setLong(1, parseTokenId(tokenId));
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new NotFoundException("No token found with id '" + tokenId + "'");
                }
                return loadToken(rs);
            }
        }
    }

    // The null check is needed because ResultSet.getLong returns 0 for SQL NULL, which would turn
    // an absent reference into the id "0".
    private String getNullSafeLongValueAsString(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        } else {
            return Long.toString(rs.getLong(column));
        }
    }

    // Each row is one token here, so the cursor is advanced once to meet the handler contract of
    // leaving it on the next token's row.
    private TokenBean loadTokenWithoutAssignment(ResultSet rs) throws SQLException {
        TokenBeanImpl token = loadTokenBean(rs);
        rs.next();
        return token;
    }

    // Folds consecutive joined rows into one token. For rows (5, alice), (5, bob), (7, NULL), the
    // first call builds token 5 with alice and bob and stops on the row for 7; the next call finds
    // a NULL assignment id and only steps past that row. Assignments are grouped only while
    // adjacent rows carry the same token id.
    private TokenBean loadToken(ResultSet rs) throws SQLException {
        TokenBeanImpl token = loadTokenBean(rs);

        // the LEFT JOIN yields NULL assignment columns for tokens without assignments
        boolean hasTokenAssignments = rs.getObject(tokenAssignmentColTokenId) != null;

        boolean afterLastRow = false;
        if (hasTokenAssignments) {
            // The loop ends when the rows run out or the id changes, leaving the cursor on the
            // next token's first row as getTokensHandler expects.
            while (!afterLastRow && rs.getLong(tokenColTokenId) == parseTokenId(token.getTokenId())) {
                TokenAssignmentImpl ta = new TokenAssignmentImpl(rs.getString(tokenAssignmentColUser),
                        getInstantFromNanos(rs, tokenAssignmentColAssignmentDate), rs.getString(tokenAssignmentColAssignmentUser));
                ta.setOrderNew(BooleanPersistencyHelper.getBoolean(rs, tokenAssignmentColOrderNew));
                ta.setOrderNewInstant(getInstantFromNanos(rs, tokenAssignmentColOrderNewDate));
                ta.setOrderNewUser(rs.getString(tokenAssignmentColOrderNewUser));
                // Order options are read even when no column is configured for them; getStringSet
                // receives an empty set as its default.
                ta.setOrderOptions(getStringSet(rs, tokenAssignmentColOrderOptions, new HashSet<>()));

                if (isColAddInfoDefined()) {
                    ta.setAdditionalInformation(rs.getString(tokenAssignmentColAdditionalInformation));
                }

                if (isColCommentDefined()) {
                    ta.setComment(rs.getString(tokenAssignmentColComment));
                }

                token.addTokenAssignment(ta);
                afterLastRow = !rs.next();
            }
        } else {
            rs.next();
        }

        return token;
    }

    // Reads only the token columns of the current row without moving the cursor. The tracking id
    // is read only when its column is configured, and a NULL usage count comes back from getInt as
    // 0.
    private TokenBeanImpl loadTokenBean(ResultSet rs) throws SQLException {
        TokenBeanImpl token = new TokenBeanImpl();
        token.setTokenId(String.valueOf(rs.getLong(tokenColTokenId)));
        token.setType(rs.getString(tokenColType));
        token.setSerialId(rs.getString(tokenColSerialId));
        token.setActive(BooleanPersistencyHelper.getBoolean(rs, tokenColActive, true));
        token.setActivationInstant(getInstantFromNanos(rs, tokenColActivationDate));
        token.setObsoletesTokenId(getNullSafeLongValueAsString(rs, tokenColObsoletesTokenId));
        token.setValidityRange(new DateRange(getInstantFromNanos(rs, tokenColValidityRangeLower),
                getInstantFromNanos(rs, tokenColValidityRangeUpper)));
        token.setGenerationInstant(getInstantFromNanos(rs, tokenColGenerationDate));
        token.setFirstUsageInstant(getInstantFromNanos(rs, tokenColFirstUsageDate));
        token.setLatestUsageInstant(getInstantFromNanos(rs, tokenColLatestUsageDate));
        token.setTotalUsages(rs.getInt(tokenColTotalUsages));
        token.setTokenData(rs.getString(tokenColTokenData));
        token.setActivatesTokenId(getNullSafeLongValueAsString(rs, tokenColActivatesTokenId));
        token.setGenericDataElement1(rs.getString(tokenColGenericDataElement1));
        token.setGenericDataElement2(rs.getString(tokenColGenericDataElement2));
        token.setGenericDataElement3(rs.getString(tokenColGenericDataElement3));
        token.setGenericDataElement4(rs.getString(tokenColGenericDataElement4));
        token.setGenericDataElement5(rs.getString(tokenColGenericDataElement5));
        token.setGenericDataElement6(rs.getString(tokenColGenericDataElement6));
        token.setGenericDataElement7(rs.getString(tokenColGenericDataElement7));
        token.setGenericDataElement8(rs.getString(tokenColGenericDataElement8));
        token.setGenericDataElement9(rs.getString(tokenColGenericDataElement9));
        token.setGenericDataElement10(rs.getString(tokenColGenericDataElement10));
        token.setGenericDataElement11(rs.getString(tokenColGenericDataElement11));
        token.setGenericDataElement12(rs.getString(tokenColGenericDataElement12));
        if (StringUtils.isNotEmpty(tokenColTrackingId)) {
            token.setTrackingId(rs.getString(tokenColTrackingId));
        }
        return token;
    }

    // Receives the open result set inside the search transaction and must produce its result
    // before the connection is committed and closed.
    @FunctionalInterface
    private interface ResultHandler<T> {

        T handle(ResultSet rs) throws SQLException;
    }

    // Implementations read one token starting at the current row and must advance the cursor past
    // every row they consume.
    @FunctionalInterface
    private interface TokenBeanProvider {

        TokenBean loadToken(ResultSet rs) throws SQLException;
    }

    // Allows assigned to be null or FALSE, since the join-free queries can still express
    // "unassigned" through NOT EXISTS. Any user filter or assigned TRUE needs the joined
    // assignment columns.
    private static void assertNoAssignmentFilter(TokenFilter filter) throws PersisterException {
        if (Boolean.TRUE.equals(filter.getAssigned()) || filter.getUser() != null) {
            throw new PersisterException("Error retrieving tokens without assignment. Must not set 'assigned' to TRUE or set " +
                    "'user' in token filter.");
        }
    }

    // Compares the filter type with the id of every KnownTokenTypes constant. The caller only
    // invokes this after checking that the type is non-null, so the equals call on it cannot fail.
    private static boolean isKnownFilterType(TokenFilter filter) {
        return Arrays.stream(KnownTokenTypes.values())
                .map(KnownTokenTypes::getId)
                .anyMatch(filter.getType()::equals);
    }
}
