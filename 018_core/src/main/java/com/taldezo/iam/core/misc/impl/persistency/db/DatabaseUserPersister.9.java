package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ContextDataSortOrderCriterion;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.SortOrder;
import com.taldezo.iam.core.misc.persistency.SortOrderCriterion;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.VetoableEvent;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.eventbus.EventBus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nonnull;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

@Plugin(description = "Highly configurable persister using a relational database as user-repository. The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. Making changes persistent is achieved by multiple update statement executions on the user record within a transaction.<br/>This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where clauses and search filters to select the set of users. It also allows to fetch role information from separate tables.<p><i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p> <h4>How this plug-in finds a user record</h4>There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). The two variants differ in how the primary key is determined:<ol><li>The primary key for selecting the user record is the username itself. This is by far the most common and most efficient method to obtain user data.</li><li>The primary key is determined by a separate query including the username. The query can be configured. This way of selecting the user record is more flexible but results in an additional select statement.</li></ol>")
@Groups(groupSequence = {"Basic Settings", "Data Selection and Defaults", "Query Optimization", "Table and Columns", "Context Data", "Event Listener Settings"}, openGroups = {"Basic Settings"})
public class DatabaseUserPersister extends DatabasePersisterBase implements UserPersister, ExtendedUserPersister,
        SortableUserIterator, LicenseUserCounter {

    private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserPersister.class);

    /**
     * Parameter: Source of the JDBC connections
     */
    @PluginProperty(description = "Defines how connections to the database are obtained.", optional = false, displayName = "SQL Data Source")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SqlDataSource sqlDataSource;

    /**
     * Parameter: Name of the database table with the user records.
     */
    @StringProperty(suggestedValues = {"medusa_user", "medusa_admin"}, optional = false, description = "The name of the database table containing the user data.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String userTableName;

    /**
     * Parameter: Name of the database column with the username.
     */
    @StringProperty(suggestedValues = "username", optional = false, description = "The name of the database column with the username. This column is directly used to search the user unless a separate username-resolve-query (see separate configuration property) is specified.")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    /**
     * Parameter: Mapping between database columns and context data.
     */
    @PluginListProperty(optional = true, description = """
            <p>A list of database columns that are loaded/stored in the user's context data container.</p><p>Use either an appropriately typed instance (preferred) or the legacy type using auto-detection (the default up to IAM 6.4).</p>""")
    @GroupProperty(groupIdentifier = "Context Data")
    private List<ContextDataItemConfig> contextDataColumns;

    /**
     * The Object responsible for sending {@link VetoableEvent}s to any class with appropriate eventlisteners.
     */
    private EventBus userChangeEventBus;

    // Maps a context data field name to the query that fills it.
    private Map<String, String> contextDataPreparedQueries;

    // Maps a context data field name to the user table columns whose values are bound, in order,
    // into that field's query.
    private Map<String, String[]> contextDataQueryVariableNames;

    /**
     * POJO (and data holder) for a user object with additional information about the user record.
     */
    private static class UserWithInternalData {
        /**
         * This holds the user as read from the current row of the search result.
         */
        private final AuthUserBean user;
        private Long versionId;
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
            // This is null when no version column is configured. Otherwise it is the read value
            // plus one; for example, 7 read gives 8 to write.
            return versionId == null ? null : Long.valueOf(versionId.longValue() + 1);
        }

        /**
         * @param versionId the version id as read from the database.
         */
        public void setVersionId(Long versionId) {
            this.versionId = versionId;
        }
    }

    // A unique-key violation is recognized either by the standard JDBC subclass or by a code
    // checked only for the matching database type, so one vendor's code is never read as
    // another's. PostgreSQL is tested by SQL state rather than by vendor error code.
    private boolean isUniqueIndexViolation(SQLException e) {
        // vendor specific error codes for h2, postgres, mssql
        return e instanceof SQLIntegrityConstraintViolationException || getDbType() == DatabaseType.H2 && e.getErrorCode() == 23505 || getDbType() == DatabaseType.MSSQL && (e.getErrorCode() == 2601 || e.getErrorCode() == 2627) || getDbType() == DatabaseType.POSTGRESQL && e.getSQLState().equals("23505");
    }

    // The veto is checked right after post returns, so it only reflects decisions that listeners
    // made during the post call.
    private void postVetoableEvent(VetoableEvent event) throws PersisterException {
        userChangeEventBus.post(event);
        if (event.isVetoed()) {
            throw new PersisterException(event.getClass().getSimpleName() + " has been vetoed.");
        }
    }

    // Integer.MAX_VALUE means callers never need to cap the user count for efficiency.
    @Override
    public int getEfficientUserCountLimit() {
        return Integer.MAX_VALUE;
    }

    @Override
    @SuppressFBWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
    public int countLicenseRelevantUsers() throws PersisterException {
        // The connection is set read-only because counting only reads. The inner catch wraps every
        // failure of building or running the query. The outer catch is left with errors from
        // getting or closing the connection.
        try (Connection conn = sqlDataSource.getConnection()) {
            conn.setReadOnly(true);
            final long startTime = System.currentTimeMillis();
            // This stays empty until the statement is built, so an early failure reports an empty
            // statement in the message.
            String sqlStatement = "";
            try {
                StringBuilder sb = new StringBuilder(100);
                sb.append("SELECT ");
                // COUNT over the username column skips rows whose username is NULL.
                sb.append("COUNT(").append(colUserName).append(')');
                sb.append(" FROM ");
                sb.append(userTableName);
                // The same global filter as user iteration applies, so the count covers the same
                // set of users.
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
                        // An aggregate query should always yield one row. A missing row is turned
                        // into an error instead of a count of zero.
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
        // An absent or empty sort order adds nothing. A failed validation only logs a warning, and
        // the query then runs unsorted instead of failing.
        if (sortOrder.isPresent() && !sortOrder.get().isEmpty()) {
            if (validate(sortOrder.get())) {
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

    // Returns false if any criterion sorts by a field filled from an additional context data
    // query. Those values are not columns of the user table and cannot appear in an ORDER BY on
    // it.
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

    @Override
    public List<String> getAllUserIds() throws PersisterException {
        return getAllUserIds(Optional.empty());
    }

    @Override
    public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy, boolean includeUserId) throws PersisterException {
        return getMatchingUserIds(contextDataCols, value, strategy, includeUserId, Optional.empty());
    }

    @SuppressFBWarnings(justification = "generated code")
    public static DatabaseUserPersisterBuilder builder() {
        return new DatabaseUserPersisterBuilder();
    }

    @SuppressFBWarnings(justification = "generated code")
    public DatabaseUserPersister() {
    }

    // Each instance serves one lookup on a caller-supplied connection. It does not close that
    // connection.
    public final class PersistentUserByNameQuery {

        private final Connection conn;

        private final String requestedUsername;

        private final boolean findDeleted;

        /**
         * Records the step currently running, so an SQLException caught in lookup reports where it
         * happened.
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
         * If a resolve query is configured, the user costs two selects. The resolved key drives
         * the search, while the requested name is kept as the override for the user's name.
         */
        UserWithInternalData lookup() throws PersisterException {
            final Instant startTime = Instant.now();
            try {
                if (StringUtils.isNotBlank(userNameResolveQuery)) {
                    exceptionMessage = "looking up username for " + LogUtil.logSafeQuote(requestedUsername) + " with SQL query " + LogUtil.quote(userNameResolveQuery);
                    String resolvedUsername = lookupUsernameByCustomQuery(conn, requestedUsername, userNameResolveQuery);
                    // The requested name is passed as the override so the user keeps the name that
                    // was asked for, not the resolved key.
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

        @Nonnull
        private UserWithInternalData lookup(Instant startTime, String usernameToLookup, Optional<String> usernameOverride) throws SQLException, PersisterException {
            try (PreparedStatement st = createLookupQuery(usernameToLookup);
                 ResultSet rs = st.executeQuery()) {
                // Zero rows turns into NotFoundException. The message uses the requested name,
                // even when a resolved name was searched.
                if (!rs.next()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("No record found for " + requestedUsername + " in " + ChronoUnit.MILLIS.between(startTime, Instant.now()) + " ms");
                    }
                    throw new NotFoundException("user not found with name \"" + requestedUsername + "\"");
                }
                return processResult(startTime, rs, usernameOverride);
            }
        }

        @SuppressFBWarnings(value = {"OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"})
        private PreparedStatement createLookupQuery(String usernameToSearch) throws SQLException {
            String searchSql = createSearchPreparedStatementString(findDeleted);
            exceptionMessage = "searching user with username \"" + requestedUsername + "\" with SQL statement \"" + searchSql + "\"";
            PreparedStatement st = conn.prepareStatement(searchSql);
            // The search statement has exactly one parameter, the key to search for.
            st.setString(1, usernameToSearch);
            return st;
        }

        /**
         * The order matters. The delete flag and version id are read from the current row before
         * rs.next() moves the cursor off it. The duplicate check runs last, so a non-unique name
         * still runs the context data and roles queries before failing.
         */
        private UserWithInternalData processResult(Instant startTime, ResultSet rs, Optional<String> usernameOverride) throws SQLException, PersisterException {
            exceptionMessage = "reading user name from column \"" + colUserName + "\"";
            ensureAdditionalQueryConfirmsThisResult(rs);
            AuthUserBeanImpl user = createUserFromResultSet(rs, usernameOverride);
            addAdditionalContextData(rs, user);
            addContextDataToUser(rs, user);
            addRoles(user);
            if (LOG.isDebugEnabled()) {
                LOG.debug("read user from db: " + user);
                LOG.debug("Getting user " + user.getName() + " from DB took " + ChronoUnit.MILLIS.between(startTime, Instant.now()) + " ms");
            }
            UserWithInternalData result = createResult(user, readDeleteFlag(rs), readVersionId(rs));
            // A second row means the name, after any resolve query and the extra where clause,
            // matches more than one record.
            if (rs.next()) {
                throw new NotUniqueException("user not unique with name \"" + requestedUsername + "\"");
            }
            return result;
        }

        /**
         * A blank roles query adds no roles. Each result row's first column is parsed as one role.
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

        @SuppressFBWarnings(value = {"OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"})
        private PreparedStatement createRolesQueryStatement() throws SQLException, PersisterException {
            // A query without the placeholder is rejected, because it could not be limited to this
            // user.
            if (!rolesQuery.contains("${userId}")) {
                throw new PersisterException("The roles query must contain the user id placeholder \"${userId}\". Roles Query: \"" + rolesQuery + "\".");
            }
            // each placeholder, optionally wrapped in single quotes, becomes a bind parameter
            String userIdPattern = "'?" + Pattern.quote("${userId}") + "'?";
            PreparedStatement statement = conn.prepareStatement(rolesQuery.replaceAll(userIdPattern, "?"));
            // Every placeholder occurrence becomes its own bind parameter, and all of them get the
            // same value. For example, "... WHERE a='${userId}' OR b=${userId}" becomes "... WHERE
            // a=? OR b=?" with two bindings.
            for (int i = 1; i <= StringUtils.countMatches(rolesQuery, "${userId}"); i++) {
                // This binds the name as requested, not the name returned by the resolve query.
                statement.setString(i, requestedUsername);
            }
            return statement;
        }

        private boolean readDeleteFlag(ResultSet rs) throws SQLException {
            // A blank delete column means no user is ever reported as marked deleted.
            if (StringUtils.isNotBlank(colDeleted)) {
                exceptionMessage = "reading deleted flag from column \"" + colDeleted + "\"";
                return BooleanPersistencyHelper.getBoolean(rs, colDeleted, false);
            }
            return false;
        }

        private Long readVersionId(ResultSet rs) throws SQLException {
            // A blank version column yields null, which turns off the next-version computation.
            if (StringUtils.isNotBlank(colVersionId)) {
                exceptionMessage = "reading versionId from column \"" + colVersionId + "\"";
                // For SQL NULL, JDBC getLong returns 0, so a NULL version becomes 0 and the next
                // version is 1.
                return rs.getLong(colVersionId);
            }
            return null;
        }

        private UserWithInternalData createResult(AuthUserBeanImpl user, boolean isMarkedDeleted, Long internalVersionId) {
            UserWithInternalData result = new UserWithInternalData(user, isMarkedDeleted);
            result.setVersionId(internalVersionId);
            return result;
        }

        /**
         * A column that cannot be read is logged and skipped. The user is still returned, just
         * without that value.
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

        @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
        public void addAdditionalContextData(ResultSet rs, AuthUserBeanImpl user) throws SQLException {
            // Both maps must be present. Each field runs its own query with values taken from the
            // current user row.
            if (contextDataPreparedQueries != null && contextDataQueryVariableNames != null) {
                for (Map.Entry<String, String> entry : contextDataPreparedQueries.entrySet()) {
                    String fieldName = entry.getKey();
                    String query = entry.getValue();
                    String[] values = contextDataQueryVariableNames.get(fieldName);
                    exceptionMessage = "executing additional context data query for field \"" + fieldName + "\" with prepared statement \"" + query + "\"";
                    try (PreparedStatement ps = conn.prepareStatement(query)) {
                        for (int i = 0; i < values.length; i++) {
                            // Bind parameters are 1-based, so column name i fills parameter i+1.
                            ps.setObject(i + 1, rs.getObject(values[i]));
                        }
                        try (ResultSet contextDataRs = ps.executeQuery()) {
                            // Only the first column of the first row is used. If there is no row,
                            // the field is left unset.
                            if (contextDataRs.next()) {
                                String data = contextDataRs.getString(1);
                                user.putContextDataValue(fieldName, data);
                            }
                        }
                    }
                }
            }
        }

    }

}
