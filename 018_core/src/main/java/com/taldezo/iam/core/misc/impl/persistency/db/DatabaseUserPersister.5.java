package com.taldezo.iam.core.misc.impl.persistency.db;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.DatabaseUserPersisterContextUniqueness;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEventListener;
import com.taldezo.iam.database.infrastructure.DatabaseEscaping;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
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
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import jakarta.annotation.Nullable;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;

@Plugin(description = ""
        + "Highly configurable persister using a relational database as user-repository. "
        + "The database is accessed via JDBC. "
        + "It fetches the data of a user by directly executing a prepared statement. "
        + "Making changes persistent is achieved by multiple update statement executions on the user record within a transaction.<br/>"
        + "This plug-in is very flexible in that most database columns are optional and "
        + "it allows you to specify extra where clauses and search filters to select the set of users. "
        + "It also allows to fetch role information from separate tables."
        + "<p><i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p>"
        + " <h4>How this plug-in finds a user record</h4>"
        + "There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. "
        + "The user record is always fetched using a select statement given a primary key "
        + "and applying the configured filters (additional where clause). "
        + "The two variants differ in how the primary key is determined:"
        + "<ol>"
        + "<li>The primary key for selecting the user record is the username itself. "
        + "This is by far the most common and most efficient method to obtain user data.</li>"
        + "<li>The primary key is determined by a separate query including the username. "
        + "The query can be configured. "
        + "This way of selecting the user record is more flexible but results in an additional select statement.</li></ol>")
@Groups(groupSequence = {"Basic Settings", "Data Selection and Defaults", "Query Optimization", "Table and Columns", "Context Data", "Event Listener Settings"}, openGroups = "Basic Settings")
public class DatabaseUserPersister extends DatabasePersisterBase implements UserPersister, ExtendedUserPersister,
        SortableUserIterator, LicenseUserCounter {
    private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserPersister.class);

    @StringProperty(optional = false, description = "The name of the database table containing the user data.", suggestedValues = {"medusa_user", "medusa_admin"})
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String userTableName;

    @StringProperty(optional = false, description = "The name of the database column with the username."
            + " This column is directly used to search the user unless a separate username-resolve-query (see separate configuration property) is specified.", suggestedValues = "username")
    @GroupProperty(groupIdentifier = "Table and Columns")
    private String colUserName;

    @PluginListProperty(optional = true, description = "This property defines a list of User Change Event Listeners that listen to one or more events posted"
            + " by a user persister and perform corresponding actions,"
            + " e.g. to keep consistency with other tables.")
    @GroupProperty(groupIdentifier = "Event Listener Settings")
    private List<UserChangeEventListener> userChangeEventListeners;
    // This is created in preprocessConfiguration and stays null until then.
    private EventBus userChangeEventBus;

    // This field and the three below are derived from configuration in preprocessConfiguration.
    private List<String> colOtherCredentialsDeliveryTimestampList;
    @Nullable
    private SearchConditionQuery searchConditionPreparedQuery;
    private Map<String, String> contextDataPreparedQueries;
    private Map<String, String[]> contextDataQueryVariableNames;

    // Holds a loaded user together with its deleted flag and the version ID read from the row. The
    // version is set separately after construction.
    private static class UserWithInternalData {
        private final AuthUserBean user;
        private Long versionId;
        private final boolean isMarkedDeleted;

        public UserWithInternalData(AuthUserBean u, boolean isMarkedDeleted) {
            this.user = u;
            this.isMarkedDeleted = isMarkedDeleted;
        }

        public AuthUserBean getUser() {
            return user;
        }

        public boolean isMarkedDeleted() {
            return isMarkedDeleted;
        }

        /**
         * Each save stores the read version plus one, for example 7 becomes 8. If no version was
         * read, null is passed on instead.
         */
        public Long getNextVersionId() {
            return versionId == null ? null : versionId + 1;
        }

        public void setVersionId(Long versionId) {
            this.versionId = versionId;
        }
    }

    /**
     * Prepared search condition query together with the names of its variables.
     */
    private static class SearchConditionQuery {

        private final String preparedQueryString;

        /**
         * Names of the variables in the query.
         */
        private String[] variableNames;

        public SearchConditionQuery(String queryString) {
            preparedQueryString = queryString;
        }

        /**
         * Sets the names of the variables used in the query.
         */
        public void setVariableNames(String[] varNames) {
            // The array is copied on set but returned as is from the getter. Until this is called,
            // the names are null.
            variableNames = Arrays.copyOf(varNames, varNames.length);
        }

        public String getQueryString() {
            return preparedQueryString;
        }

        public String[] getVariableNames() {
            return variableNames;
        }

    }

    // A null reason is returned as null. A reason of 60 characters is cut to its first 50, and the
    // warning logs the full original text.
    private String trimLockReasonTo50Chars(AuthUserBean userInMemory) {
        String lockReason = userInMemory.getLockReason();
        if (lockReason != null && lockReason.length() > 50) {
            LOG.warn(LogTypes.DATABASE_ACCESS, "The lock reason " + lockReason
                     + " is too long. We limit its length to 50 characters for security reasons."
                     + " Please change your configuration to ensure the lock reason length does not exceed 50 characters.");
            return lockReason.substring(0, 50);
        }
        return lockReason;
    }

    /**
     * @return the set of statically granted roles.
     */
    public Set<String> getStaticallyGrantedRoles() {
        // A new set is built on every call, so callers may modify the result.
        Set<String> roleSet = Sets.newHashSet();
        if (StringUtils.isNotEmpty(grantRoles)) {
            // Commas separate roles and empty tokens between commas are skipped. A token of only
            // spaces, as in "a, ,b", is trimmed to an empty string and still added. Duplicates
            // collapse into one entry.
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
        Set<String> rolesInMemory = Sets.newHashSet(rolesInMemoryArray);

        // With no statically granted roles, every in-memory role is written unchanged.
        if (rolesFromPersister.isEmpty()) {
            return rolesInMemory;
        }

        Set<String> rolesOnDb = Sets.newHashSet(rolesOnDbArray);

        // Statically granted roles that are not already stored in the DB must not be written back.
        // Example: static {admin, audit}, DB {admin}, memory {admin, audit, user} gives
        // rolesToRemove {audit} and rolesToWrite {admin, user}.
        Set<String> rolesToRemove = Sets.difference(rolesFromPersister, rolesOnDb);
        Set<String> rolesToWrite = Sets.difference(rolesInMemory, rolesToRemove);

        // These are the in-memory roles that were dropped; they are computed only so they can be
        // logged.
        Set<String> removedRoles = Sets.difference(rolesInMemory, rolesToWrite);
        if (!removedRoles.isEmpty()) {
            LOG.debug("Not writing roles " + removedRoles + " to DB, because they have previously been granted by the persister.");
        }
        return rolesToWrite;
    }

    private void updateAuditColumns(Connection conn, String username, UserWithInternalData userWithInternalData,
            String userPrimaryKey, boolean findDeleted) throws PersisterException {
        // All three updates use the same WHERE part with the same findDeleted flag. This lets a
        // row already marked deleted be matched when findDeleted is true.
        updateLongValue(conn, userTableName, colVersionId, wherePartOfPreparedStatement(findDeleted), null, userWithInternalData.getNextVersionId(),
                "Updating version ID for user \"" + username + "\".", userPrimaryKey);

        updateStringValue(conn, userTableName, colRecordModificationUser, wherePartOfPreparedStatement(findDeleted), null, recordModificationUser,
                "Updating modification user for user \"" + username + "\".", false, userPrimaryKey);

        // The modification date is the time of this call, not the time the user was loaded.
        updateDatetimeValue(conn, userTableName, colRecordModificationDate, wherePartOfPreparedStatement(findDeleted), null, new Date(),
                "Updating modification date for user \"" + username + "\".", userPrimaryKey);
    }

    private void reportException(PersistentUser persistentUser, long startTime) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Caught exception saving user " + persistentUser.getName() + " to DB after " + elapsedTimeInMsSince(startTime) + " ms.");
        }
    }

    // A null or already closed connection is left alone. A rollback failure is thrown with the
    // original exception's text in the message, because that exception would otherwise be lost
    // here.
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

    private String createSearchPreparedStatementString(boolean findDeleted) {
        return "SELECT * FROM " + userTableName + wherePartOfPreparedStatement(findDeleted);
    }

    private String wherePartOfPreparedStatement() {
        return wherePartOfPreparedStatement(false);
    }

    // The username condition comes first, so the single '?' binds to the first statement
    // parameter. The deleted filter and the additional where clause follow, for example " WHERE
    // username = ? AND deleted = 0".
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

    // Unlike the per-user query, iteration has no findDeleted switch, so rows marked deleted are
    // always filtered out when colDeleted is set.
    private void appendGlobalIteratorWhereClause(StringBuilder res) {
        appendColDeletedWhereClause(res);
        appendWhereClause(res, additionalIteratorWhereClause);
    }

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
        // Each pattern must contain "%s" for the column and "?" for the value. The non-exact
        // patterns must also be LIKE clauses, so "%s = ?" is accepted only for the exact variants.
        ensureIsValidPattern(config, env, context, "caseSensitiveExactMatching");
        ensureIsValidPattern(config, env, context, "caseSensitiveMatching");
        ensureIsLikePattern(config, env, context, "caseSensitiveMatching");
        ensureIsValidPattern(config, env, context, "caseInsensitiveExactMatching");
        ensureIsValidPattern(config, env, context, "caseInsensitiveMatching");
        ensureIsLikePattern(config, env, context, "caseInsensitiveMatching");
    }

    private static void ensureIsValidPattern(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, String field)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        String configuredPattern = StringPropertyValueReader.effectiveStringConfigValue(config, field, env, context);
        // Only presence is checked, not the count, so "%s = ? OR %s = ?" also passes.
        if (!configuredPattern.contains("%s") || !configuredPattern.contains("?"))
            throw new PropertyConstraintViolationException(field, config, env, context,
                    "The matching pattern must contain the variable for the column name (%s)"
                            + " and the question mark (?) for the search value");
    }

    private static void ensureIsLikePattern(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, String field)
            throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        String configuredPattern = StringPropertyValueReader.effectiveStringConfigValue(config, field, env, context);
        if (!DatabaseEscaping.isLikeClause(configuredPattern))
            throw new PropertyConstraintViolationException(field, config, env, context,
                    "The matching pattern must be a 'LIKE' clause to enable 'contains' matching.");
    }

    // The checks run in this order and the first violation throws, so later checks are not
    // reported in the same run.
    @ConfigurationValidator
    public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv) throws ConfigurationException {

        checkRolesConfiguration(config, env, context);
        checkUsernameResolveQuery(config, env, context);
        checkDefaultAuthMethod(config, env, context);
        new DatabaseUserPersisterContextUniqueness(config, env, context).check();
    }

    private static void checkDefaultAuthMethod(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws ConfigurationException {
        // check for default value / static insert value
        String colAuthMethod = StringPropertyValueReader.effectiveStringConfigValue(config, "colAuthMethod", env,
                context);
        String colNextAuthMethod = StringPropertyValueReader.effectiveStringConfigValue(config, "colNextAuthMethod",
                env, context);

        // A conflict is checked only when both the default value and its column are configured.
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
                // Null list elements are skipped, not rejected.
                if (aIDElemConfig == null) {
                    continue;
                }
                String column = aIDElemConfig.getSimplePropertyConfigurationValue("column", env, context);
                String value = aIDElemConfig.getSimplePropertyConfigurationValue("value", env, context);
                // The column name must match exactly, including case. An insert data element with
                // a blank value is not treated as a conflict.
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

    private static void checkRolesConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyTypeMismatchException, ConfigurationException {
        // check that colRoleString and rolesQuery are not both set
        String colRoleString = config.getSimplePropertyConfigurationValue("colRoleString", env, context);
        String rolesQuery = config.getSimplePropertyConfigurationValue("rolesQuery", env, context);
        // Only one role source may be set. Having neither set is allowed.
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
        // The stopwatch is used only for the debug timing message at the end.
        Stopwatch stopwatch = Stopwatch.createStarted();
        // A blank property yields an empty list rather than null, so callers can iterate without a
        // null check.
        if (StringUtils.isBlank(colOtherCredentialsDeliveryTimestamps)) {
            colOtherCredentialsDeliveryTimestampList = new ArrayList<>();
        } else {
            // Entries are trimmed but empty ones are kept, so "a, ,b" gives [a, "", b].
            colOtherCredentialsDeliveryTimestampList = Splitter.on(',').trimResults()
                    .splitToList(colOtherCredentialsDeliveryTimestamps);
        }

        // preprocess search condition query property
        SearchConditionQuery searchConditionPreparedQueryLocal = null;
        if (searchConditionQuery != null) {
            try {
                String[] tokens = parseSqlQueryWithReferences(searchConditionQuery);

                // If the parser returns no tokens, the prepared search condition stays null, the
                // same as when no condition is configured.
                if (tokens.length > 0) {
                    StringBuilder queryString = new StringBuilder(tokens[0]);

                    // Tokens alternate between SQL text at even indices and variable names at odd
                    // indices. Each name is replaced by a '?' placeholder. For example, tokens ["a
                    // = ", "x", " AND b = ", "y", ""] give "a = ? AND b = ?" with variable names
                    // [x, y].
                    for (int index = 2; index < tokens.length; index += 2) {
                        queryString.append('?').append(tokens[index]);
                    }

                    searchConditionPreparedQueryLocal = new SearchConditionQuery(queryString.toString());

                    // Names of the used variables
                    String[] varNames = new String[(tokens.length - 1) / 2];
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
        // Assigned once at the end, so a parse error leaves the earlier value in place.
        searchConditionPreparedQuery = searchConditionPreparedQueryLocal;

        // preprocess context data queries
        Map<String, String> contextDataPreparedQueriesLocal = new HashMap<>();
        Map<String, String[]> contextDataQueryVariableNamesLocal = new HashMap<>();

        for (AdditionalContextData cdElem : additionalContextData) {
            if (StringUtils.isBlank(cdElem.getQuery())) {
                // A blank query still gets a key whose value is null in both maps. This lets a
                // configured name without a query be told apart from an unknown name.
                contextDataPreparedQueriesLocal.put(cdElem.getName(), null);
                contextDataQueryVariableNamesLocal.put(cdElem.getName(), null);
            } else {
                String query = cdElem.getQuery();
                // Surrounding double quotes are removed only when the query both starts and ends
                // with one. A quote on one side only is kept as part of the SQL.
                if (cdElem.getQuery().startsWith("\"") && cdElem.getQuery().endsWith("\"")) {
                    query = query.substring(1, query.length() - 1);
                }
                try {
                    String[] tokens = parseSqlQueryWithReferences(query);

                    StringBuilder preparedQuery = new StringBuilder(tokens[0]);

                    // Uses the same alternating layout as the search condition: text at even
                    // indices, variable names at odd indices.
                    for (int index = 2; index < tokens.length; index += 2) {
                        preparedQuery.append('?').append(tokens[index]);
                    }

                    String[] vars = new String[(tokens.length - 1) / 2];

                    for (int i = 0; i < vars.length; i++) {
                        vars[i] = tokens[1 + i * 2];
                    }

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
        for (UserChangeEventListener listener : userChangeEventListeners) {
            userChangeEventBus.register(listener);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Preprocessed configuration in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
        }
    }

}
