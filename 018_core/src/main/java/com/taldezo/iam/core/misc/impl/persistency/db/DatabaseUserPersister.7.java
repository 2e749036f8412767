package com.taldezo.iam.core.misc.impl.persistency.db;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SortableUserIterator;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;

@Plugin(description = "Highly configurable persister using a relational database as user-repository. The database is accessed via JDBC. "
    + "It fetches the data of a user by directly executing a prepared statement. Making changes persistent is achieved by multiple update statement executions on the user record within a transaction."
    + "<br/>This plug-in is very flexible in that most database columns are optional and it allows you to specify extra where clauses and search filters to select the set of users. "
    + "It also allows to fetch role information from separate tables."
    + "<p><i>Note:</i> This persister also supports insertion and deletion of users and can be used to iterate over users.</p>"

    + " <h4>How this plug-in finds a user record</h4>"
    + "There are two ways how this plugin finds a user record for getting user data, updating user data and deleting user data. "
    + "The user record is always fetched using a select statement given a primary key and applying the configured filters (additional where clause). The two variants differ in how the primary key is determined:"
    + "<ol>"
    + "<li>The primary key for selecting the user record is the username itself. This is by far the most common and most efficient method to obtain user data.</li>"
    + "<li>The primary key is determined by a separate query including the username. The query can be configured. This way of selecting the user record is more flexible but results in an additional select statement.</li>"
    + "</ol>")
@Groups(groupSequence = {
    "Basic Settings",
    "Data Selection and Defaults",
    "Query Optimization",
    "Table and Columns",
    "Context Data",
    "Event Listener Settings"
}, openGroups = {
    "Basic Settings"
})
public class DatabaseUserPersister extends DatabasePersisterBase
    implements UserPersister, ExtendedUserPersister, SortableUserIterator, LicenseUserCounter {
  private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseUserPersister.class);

  @PluginProperty(description = "Defines how connections to the database are obtained.", optional = false, displayName = "SQL Data Source")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private SqlDataSource sqlDataSource;


  @StringProperty(suggestedValues = {
      "medusa_user", "medusa_admin"
  }, optional = false, description = "The name of the database table containing the user data.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String userTableName;

  @StringProperty(suggestedValues = {
      "username"
  }, optional = false, description = "The name of the database column with the username. "
      + "This column is directly used to search the user unless a separate username-resolve-query (see separate configuration property) is specified.")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String colUserName;


  /**
   * Class for holding user information required internally for storing and retrieving the user. The user
   * information may not be required or available publicly.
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

    public Long getNextVersionId() {
      // Yields null while no version has been set, otherwise one past the stored version; a stored
      // version of 4 gives 5.
      return versionId == null ? null : (versionId + 1);
    }

    public void setVersionId(Long versionId) {
      this.versionId = versionId;
    }
  }

  @Override
  @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
  public boolean undeleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {

    // Without a configured deleted-flag column, users cannot be undeleted
    if (StringUtils.isBlank(colDeleted)) {
      return false;
    }

    long startTime = System.currentTimeMillis();
    // The null check runs only after the deleted-flag check, so a null username returns false
    // instead of throwing when no deleted-flag column is configured.
    Objects.requireNonNull(username, "username null");

    String exceptionMessage = "";
    Connection conn = null;
    try {
      conn = sqlDataSource.getConnection();
      // Auto-commit is off so the flag reset and the audit-column update commit together or roll
      // back together.
      conn.setReadOnly(false);
      conn.setAutoCommit(false);

      // A user that cannot be found is handled below by returning false rather than propagating.
      UserWithInternalData userWithInternalData = getPersistentUserByNameInternal(conn, username, true);
      if (!userWithInternalData.isMarkedDeleted()) {
        // Nothing to undo when the record is not flagged as deleted; the finally block still
        // closes the connection.
        return false;
      }

      AuthUserBean userOnDb = userWithInternalData.getUser();
      if (LOG.isDebugEnabled()) {
        LOG.debug("undeleting user on db: user on db is " + userOnDb.toString());
      }

      // resolve the primary key of the user by applying the configured query
      String userPrimaryKey = lookupUsernameByCustomQuery(conn, username, this.userNameResolveQuery);

      // Table and column names come from configuration and are joined into the SQL text; only the
      // key value is bound as a parameter.
      StringBuilder preparedStatementSql = new StringBuilder("UPDATE " + this.userTableName + " SET " + this.colDeleted
          + " = 0 WHERE " + this.colUserName + " = ?");
      // The configured filter is applied so that records outside the persister's user set are
      // never changed.
      appendWhereClause(preparedStatementSql, additionalWhereClause);

      // Set before execution so that an SQLException from the update reports the exact statement.
      exceptionMessage = "undeleting user with username " +
          LogUtil.logSafeQuote(username) + " (SQL statement was \"" + preparedStatementSql + "\")";
      try (PreparedStatement st = conn.prepareStatement(preparedStatementSql.toString())) {
        // Binds the resolved primary key, not the raw username, because the WHERE clause matches
        // the username column against that key.
        st.setString(1, userPrimaryKey);
        st.executeUpdate();
      }

      // Runs inside the same open transaction, before the commit below.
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
        // A failed rollback replaces the original exception, so its text is kept in the message.
        throw new PersisterException("Error while rolling back transaction because handling another exception (The original exception I tried to handle was: "
            + e + ")", se);
      }
      // A missing user is reported to the caller as false, not as an exception.
      return false;
    } catch (final NotUniqueException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Caught exception undeleting user " + LogUtil.logSafeQuote(username) + " in DB after " + elapsedTimeInMsSince(startTime) + " ms.");
      }
      // The not-unique case is rethrown unchanged after the rollback, unlike the not-found case.
      rollbackAfterException(conn, e);
      throw e;
    } catch (final SQLException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught exception deleting user " + LogUtil.logSafeQuote(username) + " to DB after "
            + elapsedTimeInMsSince(startTime) + " ms.");
      }

      try {
        // The connection may still be null when obtaining it threw the SQLException.
        if (conn != null && !conn.isClosed()) {
          conn.rollback();
        }
      } catch (final SQLException se) {
        throw new PersisterException("Error while rolling back transaction because handling another exception (The original exception I tried to handle was: "
            + e + ")", se);
      }
      throw new PersisterException("Error while undeleting user with name " + LogUtil.logSafeQuote(username) + " (" + exceptionMessage + "): " + e.getMessage(), e);
    } finally {
      // Reached on every path, including the early false return, so the connection is always
      // released.
      closeConnectionIgnoringExceptions(conn);
    }
  }
}
