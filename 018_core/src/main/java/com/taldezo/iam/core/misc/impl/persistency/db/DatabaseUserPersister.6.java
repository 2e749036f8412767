package com.taldezo.iam.core.misc.impl.persistency.db;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.SortOrder;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.AfterUsernameChangeEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeDeleteUserEvent;
import com.taldezo.iam.core.misc.persistency.usereventbus.BeforeUsernameChangeEvent;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@Plugin(description = "Highly configurable persister using a relational database as user-repository. " //
  + "The database is accessed via JDBC. It fetches the data of a user by directly executing a prepared statement. " //
  + "Making changes persistent is achieved by multiple update statement executions on the user record within " //
  + "a transaction." //
  + "<br/>" //
  + "This plug-in is very flexible in that most database columns are optional and it allows you to " //
  + "specify extra where clauses and search filters to select the set of users. It also allows to fetch role " //
  + "information from separate tables." //
  + "<p><i>Note:</i> This persister also supports insertion and deletion of users and can be " //
  + "used to iterate over users.</p>" //
  + " <h4>How this plug-in finds a user record</h4>" //
  + "There are two ways how this plugin finds a user record for getting user data, updating user data and " //
  + "deleting user data. The user record is always fetched using a select statement given a primary key and " //
  + "applying the configured filters (additional where clause). The two variants differ in how the " //
  + "primary key is determined:<ol>" //
  + "<li>The primary key for selecting the user record is the username itself. This is by far the most common and " //
  + "most efficient method to obtain user data.</li>" //
  + "<li>The primary key is determined by a separate query including the username. The query can be configured. " //
  + "This way of selecting the user record is more flexible but results in an additional select statement.</li>" //
  + "</ol>" //
)
@Groups( //
  groupSequence = { //
    "Basic Settings", //
    "Data Selection and Defaults", //
    "Query Optimization", //
    "Table and Columns", //
    "Context Data", //
    "Event Listener Settings" //
  }, //
  openGroups = { "Basic Settings" } //
)
public class DatabaseUserPersister extends DatabasePersisterBase //
  implements UserPersister, ExtendedUserPersister, SortableUserIterator, LicenseUserCounter {

  @SuppressWarnings( "hiding" )
  private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserPersister.class);

  @PluginProperty( //
    description = "Defines how connections to the database are obtained.", //
    optional = false, //
    displayName = "SQL Data Source" //
  )
  @GroupProperty( //
    groupIdentifier = "Basic Settings" //
  )
  private SqlDataSource sqlDataSource;

  // This is inserted verbatim into the SQL text, not bound as a parameter.
  @StringProperty( //
    suggestedValues = { "medusa_user", "medusa_admin" }, //
    optional = false, //
    description = "The name of the database table containing the user data." //
  )
  @GroupProperty( //
    groupIdentifier = "Table and Columns" //
  )
  private String userTableName;

  // This is inserted verbatim into the SQL text and also used as the match column for lookups,
  // updates and deletes.
  @StringProperty( //
    suggestedValues = "username", //
    optional = false, //
    description = "The name of the database column with the username. " //
      + "This column is directly used to search the user unless a separate username-resolve-query (see " //
      + "separate configuration property) is specified." //
  )
  @GroupProperty( //
    groupIdentifier = "Table and Columns" //
  )
  private String colUserName;

  @PluginListProperty( //
    optional = true, //
    description = "" //
      + "<p>A list of database columns that are loaded/stored in the " //
      + "user's context data container.</p>" //
      + "<p>Use either an appropriately typed instance (preferred) or the " //
      + "legacy type using auto-detection (the default up to IAM 6.4).</p>" //
  )
  @GroupProperty( //
    groupIdentifier = "Context Data" //
  )
  private List<ContextDataItemConfig> contextDataColumns;
  // Before-events are vetoable and posted before any database work; after-events are posted only
  // once the change is committed.
  private EventBus userChangeEventBus;

  /**
   * A user bean together with persistence-internal data such as the version id and the deleted flag.
   */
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
     * The next version is one above the loaded one, e.g. 41 gives 42. It stays null when no
     * version was loaded.
     */
    public Long getNextVersionId() {
      return (versionId == null) ? null : versionId + 1;
    }

    public void setVersionId(Long versionId) {
      this.versionId = versionId;
    }

  }

  @Override
  @SuppressFBWarnings( "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE" )
  @SuppressWarnings( "squid:S2077" )
  public List<String> getAllUserIds(Optional<SortOrder> sortOrder) //
    throws PersisterException {
    try (Connection conn = sqlDataSource.getConnection()) {
      // The connection is set read-only because listing only selects.
      conn.setReadOnly(true);
      List<String> res = new ArrayList<>(1000);
      long startTime = System.currentTimeMillis();
      @SuppressWarnings( "squid:S1854" )
      // assignment is needed for catch block to avoid "null"
      String exceptionMessage = "";
      try {
        StringBuilder sb;
        // A configured iteratorQuery replaces the generated SELECT and global where clause; only
        // the ORDER BY is still appended.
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
        appendOrderByClause(sortOrder, sb);
        String searchSql = sb.toString();
        exceptionMessage = "listing users with SQL statement \"" + searchSql + "\"";
        try (Statement st = conn.createStatement()) {
          try (ResultSet rs = st.executeQuery(searchSql)) {
            while (rs.next()) {
              // The message is updated per row so that a read failure reports the column rather
              // than the statement.
              exceptionMessage = "reading user name from column \"" + colUserName + "\"";
              // Column 1 is read, so a custom iteratorQuery must select the username as its first
              // column.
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

        throw new PersisterException("Error while listing users with (" + exceptionMessage + "): " + e.getMessage(), e);
      }
    } catch (SQLException e) {
      throw new PersisterException("Error while getting or closing database connection.", e);
    }
  }

  @Override
  public List<String> getMatchingUserIds(String[] contextDataCols, String value, Optional<SortOrder> sortOrder)
      throws PersisterException {
    return getMatchingUserIds(contextDataCols, value, SearchStrategy.CONTAINS, false, sortOrder);
  }

  @Override
  @SuppressFBWarnings( { "REC_CATCH_EXCEPTION", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING" } )
  public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy,
      boolean includeUserId, Optional<SortOrder> sortOrder) throws PersisterException {
    // With no columns to search (and no username search) or an empty value, no filter is applied
    // and all user ids are returned.
    if ((ArrayUtils.isEmpty(contextDataCols) && !includeUserId) //
        || StringUtils.isEmpty(value)) {
      return getAllUserIds();
    }
    // Names of additional context data are dropped first. Names not configured as context data
    // columns pass through unchanged as raw column names.
    List<String> searchableDatabaseCols = mapContextDataNamesToDatabaseFields(
        getContextDataColsWithOnlySearchableCols(contextDataCols));
    // The username column is added only once, even if a context data name already maps to it.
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
      if (StringUtils.isNotBlank(iteratorQuery)) {
        StringBuilder sb = new StringBuilder(iteratorQuery);
        // must add own where clause for context data cols
        if (!searchableDatabaseCols.isEmpty()) {
          // The iterator query branch always uses LIKE here, and the placeholders are filled below
          // according to the strategy.
          appendAndOrWhere(sb);
          sb.append('(');
          for (int i = 0; i < searchableDatabaseCols.size(); i++) {
            sb.append(searchableDatabaseCols.get(i));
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
        String matchClause = ((strategy == SearchStrategy.CONTAINS)
            ? escaping().addEscapeStatementIfNeeded(" LIKE ? ", value) : " = ? ");
        // If no searchable column remains, no WHERE is added and every user passing the global
        // iterator clause is returned.
        if (!searchableDatabaseCols.isEmpty()) {
          for (String contextDataCol : searchableDatabaseCols) {
            if (!haveWhereclause) {
              // The OR group is parenthesized so that a global iterator condition appended
              // afterwards applies to the whole group, not only to the last column.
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
        appendGlobalIteratorWhereClause(sb);
        appendOrderByClause(sortOrder, sb);
        searchSql = sb.toString();
      }
      exceptionMessage = "listing users with SQL statement \"" + searchSql + "\"";

      // The connection is opened only after the SQL is built, so building errors never hold a
      // connection.
      try (Connection conn = sqlDataSource.getConnection()) {
        conn.setReadOnly(true);
        try (PreparedStatement ps = conn.prepareStatement(searchSql)) {
          // There is one placeholder per searchable column, in list order, so the bind index i + 1
          // matches the i-th column in the built SQL.
          for (int i = 0; i < searchableDatabaseCols.size(); i++) {
            if (SearchStrategy.EXACT == strategy) {
              ps.setString(i + 1, value);
            } else {
              // For CONTAINS the value is wrapped in percent signs after its own wildcards are
              // escaped, so "smith" binds as "%smith%" and matches anywhere in the column.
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

      // The message names the last stage reached: preparing, running the statement, or reading a
      // row.
      throw new PersisterException("Error while " + exceptionMessage + ": " + e.getMessage(), e);
    }
  }

  private List<String> mapContextDataNamesToDatabaseFields(List<String> searchableContextDataCols) {
    return searchableContextDataCols.stream().map(ctxDataName -> {
      Optional<String> dbField = mapContextDataFieldToDbField(ctxDataName);

      if (dbField.isEmpty()) {
        LOG.warn(LogTypes.DATABASE_ACCESS,
            "Searching for context data field " + LogUtil.quote(ctxDataName)
                + " which is not in the list of context data.");
      }

      // Falling back to the given name lets callers search columns not declared as context data;
      // the warning records it.
      return dbField.orElse(ctxDataName);
    }).collect(Collectors.toList());
  }

  private Optional<String> mapContextDataFieldToDbField(String contextDataField) {
    // If several entries share a context data name, the first configured one wins.
    return contextDataColumns.stream() //
        .filter(f -> f.getContextDataName().equals(contextDataField)) //
        .map(ContextDataItemConfig::getDatabaseColumnName) //
        .findFirst();
  }

  private List<String> getContextDataColsWithOnlySearchableCols(String[] contextDataCols) {
    if (ArrayUtils.isEmpty(contextDataCols)) {
      return new ArrayList<>();
    }
    List<String> searchableContextDataCols = Lists.newArrayList(contextDataCols);
    // List.remove drops only the first occurrence, so a name given twice in the input keeps one
    // copy.
    for (AdditionalContextData contextData : additionalContextData) {
      searchableContextDataCols.remove(contextData.getName());
    }
    return searchableContextDataCols;
  }

  @Override
  public void changeUsername(String oldUsername, String newUsername) //
    throws NotFoundException, NotUniqueException, PersisterException {

    Objects.requireNonNull(oldUsername, "oldUsername null");
    Objects.requireNonNull(newUsername, "newUsername null");

    // The veto event is posted before the equality check, so listeners can veto even a rename that
    // would change nothing.
    postVetoableEvent(new BeforeUsernameChangeEvent(oldUsername, newUsername));

    long startTime = System.currentTimeMillis();

    // Identical names return without touching the database and without posting the after-event.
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
      // Autocommit is off so the rename and the audit update commit or roll back together.
      conn.setAutoCommit(false);

      UserWithInternalData userWithInternalData = getPersistentUserByNameInternal(conn, oldUsername, false);
      userOnDb = userWithInternalData.getUser();

      // check whether we can find newUsername
      try {
        // The lookup for the new name has to fail with NotFoundException. If it succeeds, the
        // NotUniqueException thrown next is caught below, which rolls the transaction back and
        // rethrows it.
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
      updateStringValue(conn, userTableName, colUserName, wherePartOfPreparedStatement(), userOnDb.getName(),
          userInMemory.getName(),
          "Changing username for user \"" + oldUsername + "\" to \"" + newUsername + "\".", false, userPrimaryKey);

      // resolve optional primary key for newUsername
      String newUserPrimaryKey = lookupUsernameByCustomQuery(conn, newUsername, userNameResolveQuery);

      // Audit columns are written under the new key, since the row is already renamed within this
      // transaction.
      updateAuditColumns(conn, newUsername, userWithInternalData, newUserPrimaryKey, false);
      conn.commit();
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
      // This runs on every path, including the rethrowing ones; closing errors never mask the
      // result.
      closeConnectionIgnoringExceptions(conn);
    }

    // This is posted only after a successful commit. Every failure path throws first, so userOnDb
    // and userInMemory are always assigned here.
    userChangeEventBus.post(new AfterUsernameChangeEvent(userOnDb, userInMemory));
  }

  private void reportExceptionDuringUsernameChange(String oldUsername, String newUsername, long startTime) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Caught exception saving user with old username" + LogUtil.logSafeQuote(oldUsername) //
        + " and new username " + LogUtil.logSafeQuote(newUsername) + " to DB after " //
        + elapsedTimeInMsSince(startTime) + " ms.");
    }
  }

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

  @SuppressWarnings( "squid:S2077" )
  @SuppressFBWarnings( "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING" )
  @Override
  public void deleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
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

      UserWithInternalData userWithInternalData = getPersistentUserByNameInternal(conn, username, false);
      userOnDb = userWithInternalData.getUser();
      if (LOG.isDebugEnabled()) {
        LOG.debug("deleting user on db: user on db is " + userOnDb.toString());
      }

      // resolve optional primary key for username
      String userPrimaryKey = lookupUsernameByCustomQuery(conn, username, userNameResolveQuery);

      // A blank colDeleted means a physical DELETE. Otherwise the row stays and its flag goes from
      // 0 to 1, and only this soft-delete path updates the audit columns.
      if (StringUtils.isBlank(colDeleted)) {
        // actually delete the user
        StringBuilder preparedStatementSql = new StringBuilder("DELETE FROM ");
        preparedStatementSql.append(userTableName);
        preparedStatementSql.append(" WHERE ");
        preparedStatementSql.append(colUserName);
        preparedStatementSql.append(" = ?");
        // The additional where clause limits the delete to users the persister can see at all.
        appendWhereClause(preparedStatementSql, additionalWhereClause);
        exceptionMessage = "deleting user with username \"" + username + "\" (SQL statement was \"" + //
          preparedStatementSql + "\")";
        try (PreparedStatement st = conn.prepareStatement(preparedStatementSql.toString())) {
          // The resolved primary key is bound, not the username passed in.
          st.setString(1, userPrimaryKey);
          st.executeUpdate();
        }
      } else {
        // mark the user as deleted
        exceptionMessage = "setting deleted flag for user with username \"" + username + "\".";
        updateIntValue(conn, userTableName, colDeleted,
            wherePartOfPreparedStatement(),
            0, 1, "Setting deleted flag for user \"" + username + "\".", userPrimaryKey);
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
      // The connection is non-null here, because NotFoundException can only arise after
      // getConnection succeeded.
      try {
        // roll back in case a transaction was acquired
        if (!conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException se) {
        // A failed rollback replaces the original exception; the original survives only as text in
        // the message.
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
      rollbackAfterException(conn, e);
      throw e; // NOSONAR expected
    } catch (SQLException e) {

      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught exception deleting user " + LogUtil.logSafeQuote(username) //
          + " to DB after " + elapsedTimeInMsSince(startTime) + " ms.");
      }
      try {
        // Here the connection may be null if getConnection itself failed.
        if (conn != null && !conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException se) {
        throw new PersisterException("Error while rolling back transaction because handling another exception (" //
            + "The original exception I tried to handle was: " + e + ")",
            se);
      }
      throw new PersisterException("Error while deleting user with name " //
        + LogUtil.logSafeQuote(username) + " (" //
        + exceptionMessage + "): " + e.getMessage(), e);
    } finally {
      closeConnectionIgnoringExceptions(conn);
    }

    // This is posted only after a successful commit and connection close; every catch branch
    // rethrows.
    userChangeEventBus.post(new AfterDeleteUserEvent(userOnDb));
  }

}
