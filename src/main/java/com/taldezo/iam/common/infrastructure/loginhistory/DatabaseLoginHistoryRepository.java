/*
 * Stores and reads per-user login history in the login_history table through JDBC. add inserts all
 * given entries in one transaction and then runs a separate trimming pass that deletes a user's
 * rows beyond the configured maximum, keeping the newest. get reads a user's rows newest first, up
 * to the smaller of the configured and requested limits, and rebuilds each entry from the stored
 * IP, three request headers and an optional geolocation. Insert SQL is assembled from a list of
 * DbValueHandler objects, each giving a column name, a placeholder or literal, and a binding in
 * the same order. Each public operation takes its own connection with auto-commit off, commits
 * explicitly, and on failure rolls back and throws StoreFailureException; the trimming pass only
 * logs its failures.
 */
package com.taldezo.iam.common.infrastructure.loginhistory;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;
import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.common.application.configuration.loginhistory.DatabaseLoginHistoryRepositoryConfig;
import com.taldezo.iam.common.domain.model.geolocation.CoordinatesImpl;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationImpl;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryEntryImpl;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryFilter;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryRepository;
import com.taldezo.iam.common.domain.model.request.IpAddressImpl;
import com.taldezo.iam.common.domain.model.request.RequestAttributesImpl;
import com.taldezo.iam.core.domain.model.header.HttpHeader;
import com.taldezo.iam.core.misc.impl.persistency.db.DatabasePersisterBase;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Persists the login history into a RDBMS.
 */
@LogicForConfig(DatabaseLoginHistoryRepositoryConfig.class)
public class DatabaseLoginHistoryRepository extends DatabasePersisterBase
    implements LoginHistoryRepository {

  private static final ELogger LOG = ELoggerFactory.getLogger(DatabaseLoginHistoryRepository.class);

  /**
   * Database table name.
   */
  private static final String TABLE_NAME = "login_history";

  /**
   * Name of the sequence needed to generate unique IDs.
   */
  private static final String SEQUENCE_NAME = "history_seq";

  /**
   * Database column name.
   */
  private static final String COL_ID = "id";

  /**
   * Database column name.
   */
  private static final String COL_LOGIN_TIMESTAMP = "login_timestamp";

  /**
   * Database column name.
   */
  private static final String COL_USERNAME = "username";
  /**
   * Enforced by insertLoginHistoryEntry throwing IllegalArgumentException, not by truncation, so
   * an over-long username fails the whole add.
   */
  private static final int COL_USERNAME_LENGTH = 100;

  /**
   * Database column name.
   */
  private static final String COL_IP = "ip";

  /**
   * Database column name.
   */
  private static final String COL_HEADER_USER_AGENT = "header_user_agent";
  /**
   * The header, city, zip and time zone lengths are applied by StringValueHandler truncating the
   * bound value; a 600-character User-Agent is stored as its first 512 characters.
   */
  private static final int COL_HEADER_USER_AGENT_LENGTH = 512;

  /**
   * Database column name.
   */
  private static final String COL_HEADER_ACCEPT_ENCODING = "header_accept_encoding";
  private static final int COL_HEADER_ACCEPT_ENCODING_LENGTH = 512;

  /**
   * Database column name.
   */
  private static final String COL_HEADER_ACCEPT_LANGUAGE = "header_accept_language";
  private static final int COL_HEADER_ACCEPT_LANGUAGE_LENGTH = 512;

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_PRESENT = "geoloc_present";

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_CONTINENT = "geoloc_continent";

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_COUNTRY = "geoloc_country";

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_SUBDIVISION = "geoloc_subdivision";

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_CITY = "geoloc_city";
  private static final int COL_GEOLOC_CITY_LENGTH = 256;

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_ZIP = "geoloc_zip";
  private static final int COL_GEOLOC_ZIP_LENGTH = 32;

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_TIMEZONE = "geoloc_timezone";
  private static final int COL_GEOLOC_TIMEZONE_LENGTH = 128;

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_LATITUDE = "geoloc_latitude";

  /**
   * Database column name.
   */
  private static final String COL_GEOLOC_LONGITUDE = "geoloc_longitude";

  /**
   * Shared across threads; its use in insertLoginHistoryEntry is wrapped in a synchronized block
   * on this instance.
   */
  private static final NumberFormat COORDINATE_FORMATTER = coordinateFormatter();

  /**
   * Supplies the SQL data source and the per-user entry limit used both to cap get results and to
   * trim history after add.
   */
  private final DatabaseLoginHistoryRepositoryConfig config;

  /**
   * Constructor.
   *
   * @param config The configuration of this login history repository. Must not be <tt>null</tt>.
   */
  @Inject
  public DatabaseLoginHistoryRepository(DatabaseLoginHistoryRepositoryConfig config) {
    this.config = config;
  }

  protected DatabaseType getDbType() {
    return config.getSqlDataSource().getDbType();
  }

  @Override
  @SuppressFBWarnings("REC_CATCH_EXCEPTION")
  @SuppressWarnings("squid:S1166")
  public List<LoginHistoryEntry> get(LoginHistoryFilter filter) {
    // A zero or negative request returns an empty list without opening a connection.
    if (filter.getMaxNumberOfEntries() <= 0) {
      return new ArrayList<>();
    }
    long startTime = System.currentTimeMillis();
    try (Connection conn = getReadonlyConnection()) {
      String sql = createSelectStatement();

      if (LOG.isDebugEnabled()) {
        LOG.debug("Retrieving login history for user \"" + filter.getUsername()
                  + "\" using statement: " + sql);
      }
      List<LoginHistoryEntry> result = new ArrayList<>();
      try (PreparedStatement stmt = conn.prepareStatement(sql)) {
        stmt.setString(1, filter.getUsername());

        try (ResultSet rs = stmt.executeQuery()) {
          // The stricter of the two limits wins: config 50 and filter 10 load at most 10 entries,
          // config 5 and filter 10 load at most 5.
          int maxNumberOfEntriesToReturn =
              Math.min(config.getMaxNumberOfEntries(), filter.getMaxNumberOfEntries());
          // The cursor starts before the first row, so this first next() positions it; an empty
          // result skips the loop. Rows past the limit are still stepped over and counted, but
          // loadEntry is not called for them.
          if (rs.next()) {
            int loadedEntries = 0;
            while (!rs.isAfterLast()) {
              if (loadedEntries < maxNumberOfEntriesToReturn) {
                LoginHistoryEntry entry = loadEntry(rs);
                result.add(entry);
              }
              loadedEntries++;
              rs.next();
            }
          }
          // Auto-commit is off on this connection, so the read transaction is ended explicitly.
          conn.commit();
          LOG.info("Loaded " + result.size() + " history entries for user "
                   + filter.getUsername() + " from DB took "
                   + elapsedTimeInMsSince(startTime) + " ms");
        }
      } catch (Exception e) {
        // Rolls back and rethrows the same exception, which the outer catch logs and wraps in
        // StoreFailureException.
        tryRollbackTransactionAndRethrow(conn, e);
      }
      return result;
    } catch (Exception e) {
      LOG.warn(LogTypes.DATABASE_ACCESS, "Caught exception while getting login history for user \""
         + filter.getUsername() + "\" from DB after " + elapsedTimeInMsSince(startTime) + " ms)", e);
      throw new StoreFailureException(this, e);
    }
  }

  /**
   * Create the select statement template for the get method.
   *
   * @return SQL select statement
   */
  private String createSelectStatement() {
    // Selecting every column lets loadEntry read values by column name.
    return createSelectStatementForColumn("*");
  }

  /**
   * Create the SQL select statement for the given column of a user's entries, newest first.
   *
   * @param columnName The column to select.
   * @return SQL select statement
   */
  private String createSelectStatementForColumn(String columnName) {
    // The single placeholder is bound to the username. Newest-first ordering is what lets get
    // return the latest entries and lets getIdsToRemove skip the rows to keep.
    return "SELECT " + columnName
        + " FROM " + TABLE_NAME + " WHERE " + COL_USERNAME + " = ? "
        + "ORDER BY " + COL_LOGIN_TIMESTAMP + " DESC ";
  }

  /**
   * Get the id of the current row.
   *
   * @param rs The result to read the value from.
   * @return The <tt>int</tt> id value.
   * @throws SQLException If the underlying {@link ResultSet} throws an exception.
   */
  private Integer getRowId(ResultSet rs) throws SQLException {
    // getInt yields 0 for an SQL NULL, so a NULL id becomes 0.
    return IntegerValueHandler.getValue(rs, COL_ID);
  }

  /**
   * Load the current entry.
   *
   * @param rs The result to read the values from.
   * @return The {@link LoginHistoryEntry}.
   * @throws SQLException If the underlying {@link ResultSet} throws an exception.
   */
  @SuppressWarnings("squid:S00112")
  private LoginHistoryEntry loadEntry(ResultSet rs) throws SQLException {
    IpAddress clientIp;
    try {
      // An unparseable stored IP aborts the whole get, since the exception propagates out of the
      // row loop.
      clientIp = IpAddressImpl.ipAddress(rs.getString(COL_IP));
    } catch (IllegalArgumentException e) {
      LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Unable to parse IP address.", e);
      // The raw IP value is only written at debug level; the warning above omits it.
      LOG.debug("Unable to parse IP address: " + rs.getString(COL_IP), e);
      throw new StoreFailureException(this, e);
    }
    // A NULL timestamp column yields a null login timestamp.
    Date loginTimestamp = DateValueHandler.getValue(rs, COL_LOGIN_TIMESTAMP);
    List<HttpHeader> headers = new ArrayList<>();
    // Values are trimmed to null, so a blank stored header is left out of the rebuilt header list
    // rather than added empty.
    String userAgent = StringValueHandler.getValue(rs, COL_HEADER_USER_AGENT);
    if (userAgent != null) {
      headers.add(new HttpHeader("User-Agent", userAgent));
    }
    String acceptEncoding = StringValueHandler.getValue(rs, COL_HEADER_ACCEPT_ENCODING);
    if (acceptEncoding != null) {
      headers.add(new HttpHeader("Accept-Encoding", acceptEncoding));
    }
    String acceptLanguage = StringValueHandler.getValue(rs, COL_HEADER_ACCEPT_LANGUAGE);
    if (acceptLanguage != null) {
      headers.add(new HttpHeader("Accept-Language", acceptLanguage));
    }

    Optional<Geolocation> geolocation = Optional.empty();
    // The presence flag is stored as 1 or 0; the geolocation columns are only read when it is 1,
    // so an entry without geolocation gets Optional.empty().
    if (BooleanValueAsIntHandler.getValue(rs, COL_GEOLOC_PRESENT)) {
      GeolocationImpl.GeolocationImplBuilder geolocationBuilder = GeolocationImpl.builder();
      geolocationBuilder.continentCode(StringValueHandler.getValue(rs, COL_GEOLOC_CONTINENT));
      geolocationBuilder.countryCode(StringValueHandler.getValue(rs, COL_GEOLOC_COUNTRY));
      geolocationBuilder.subdivisionCode(StringValueHandler.getValue(rs, COL_GEOLOC_SUBDIVISION));
      geolocationBuilder.city(StringValueHandler.getValue(rs, COL_GEOLOC_CITY));
      geolocationBuilder.zip(StringValueHandler.getValue(rs, COL_GEOLOC_ZIP));
      String timeZoneString = StringValueHandler.getValue(rs, COL_GEOLOC_TIMEZONE);
      if (timeZoneString != null) {
        geolocationBuilder.timeZoneId(timeZoneString);
      }
      String latitude = StringValueHandler.getValue(rs, COL_GEOLOC_LATITUDE);
      String longitude = StringValueHandler.getValue(rs, COL_GEOLOC_LONGITUDE);
      // Coordinates need both values; a row with only one of them yields a geolocation without
      // coordinates.
      if (latitude != null && longitude != null) {
        try {
          geolocationBuilder.coordinates(new CoordinatesImpl(Double.parseDouble(latitude),
              Double.parseDouble(longitude)));
        } catch (NumberFormatException e) {
          LOG.warn(LogTypes.ILLEGAL_ARGUMENT,
              "Unable to parse latitude or longitude; ignoring: " + e.getMessage());
        }
      }
      geolocation = Optional.of(geolocationBuilder.build());
    }

    RequestAttributes attributes =
        new RequestAttributesImpl(clientIp, headers, geolocation);
    return new LoginHistoryEntryImpl(loginTimestamp, attributes);
  }

  @Override
  public void clear(String username) {
    long startTime = System.currentTimeMillis();
    try (Connection conn = getReadWriteConnection()) {
      // Removes every row of the user, with no limit or ordering.
      String sql = "DELETE FROM " + TABLE_NAME
          + " WHERE " + COL_USERNAME + " = ? ";

      if (LOG.isDebugEnabled()) {
        LOG.debug("Clearing login history for user \"" + username
                  + "\" using statement: " + sql);
      }
      try (PreparedStatement stmt = conn.prepareStatement(sql)) {
        stmt.setString(1, username);

        int changes = stmt.executeUpdate();
        conn.commit();
        // Nothing is logged when the user had no rows.
        if (changes > 0) {
          LOG.info("Cleared " + changes + " login history entries for user " + username);
        }
      } catch (Exception e) {
        tryRollbackTransactionAndRethrow(conn, e);
      }
    } catch (Exception e) {
      LOG.warn(LogTypes.DATABASE_ACCESS, "Caught SQL exception while deleting login history for user \""
         + username + "\" in DB after " + elapsedTimeInMsSince(startTime) + " ms)", e);
      throw new StoreFailureException(this, e);
    }
  }

  @Override
  public void add(String username, LoginHistoryEntry... entries) {
    long startTime = System.currentTimeMillis();
    try (Connection conn = getReadWriteConnection()) {
      try {
        // All entries share one transaction, so a failure on any entry rolls back all of them. An
        // empty call commits nothing, logs "Adding 0 history entries" and still runs the trimming
        // pass.
        for (LoginHistoryEntry entry : entries) {
          insertLoginHistoryEntry(conn, username, entry);
        }
        conn.commit();
        if (entries.length == 1) {
          LOG.info("Adding history entry for user " + username
                   + " into DB took " + elapsedTimeInMsSince(startTime) + " ms");
        } else {
          LOG.info("Adding " + entries.length + " history entries for user " + username
              + " into DB took " + elapsedTimeInMsSince(startTime) + " ms");
        }
      } catch (Exception e) {
        tryRollbackTransactionAndRethrow(conn, e);
      }
    } catch (Exception e) {
      LOG.warn(LogTypes.DATABASE_ACCESS, "Caught SQL exception while inserting login history for user \""
         + username + "\" in DB after " + elapsedTimeInMsSince(startTime) + " ms)", e);
      throw new StoreFailureException(this, e);
    }
    // Reached only after a successful commit, because any failure above throws. Trimming runs on
    // its own connection and transaction and never throws, so add still succeeds if trimming
    // fails.
    cleanupHistory(username);
  }

  private void insertLoginHistoryEntry(Connection conn, String username, LoginHistoryEntry entry)
      throws SQLException {
    List<DbValueHandler> values = new ArrayList<>();
    // On Oracle the id comes from the sequence as a literal expression; other database types leave
    // the id column out of the insert.
    if (config.getSqlDataSource().getDbType() == DatabaseType.ORACLE) {
      values.add(new LiteralValueHandler(COL_ID, SEQUENCE_NAME + ".nextVal"));
    }
    values.add(new DateValueHandler(COL_LOGIN_TIMESTAMP, entry.getLoginTimestamp()));
    // Checked before the statement is prepared; the exception is caught in add, which rolls back
    // any earlier entries in the batch.
    if (username.length() > COL_USERNAME_LENGTH) {
      throw new IllegalArgumentException("Username is limited to "
          + COL_USERNAME_LENGTH + " characters by the schema.");
    }
    values.add(new StringValueHandler(COL_USERNAME, username));
    // The IP is bound without a length limit, unlike the headers below.
    values.add(new StringValueHandler(COL_IP, entry.getRequestAttributes().getClientIp().value()));
    values.add(new StringValueHandler(COL_HEADER_USER_AGENT,
        entry.getRequestAttributes().getHeader("User-Agent").orElse(null),
        COL_HEADER_USER_AGENT_LENGTH));
    values.add(new StringValueHandler(COL_HEADER_ACCEPT_ENCODING,
        entry.getRequestAttributes().getHeader("Accept-Encoding").orElse(null),
        COL_HEADER_ACCEPT_ENCODING_LENGTH));
    values.add(new StringValueHandler(COL_HEADER_ACCEPT_LANGUAGE,
        entry.getRequestAttributes().getHeader("Accept-Language").orElse(null),
        COL_HEADER_ACCEPT_LANGUAGE_LENGTH));

    // The flag is always written, while the geolocation columns are only listed when a geolocation
    // is present; otherwise they are absent from the insert.
    values.add(new BooleanValueAsIntHandler(COL_GEOLOC_PRESENT,
        entry.getRequestAttributes().getGeolocation().isPresent()));
    if (entry.getRequestAttributes().getGeolocation().isPresent()) {
      Geolocation geolocation = entry.getRequestAttributes().getGeolocation().get();
      values.add(new StringValueHandler(COL_GEOLOC_CONTINENT,
          geolocation.getContinentCode().orElse(null)));
      values.add(new StringValueHandler(COL_GEOLOC_COUNTRY,
          geolocation.getCountryCode().orElse(null)));
      values.add(new StringValueHandler(COL_GEOLOC_SUBDIVISION,
          geolocation.getSubdivisionCode().orElse(null)));
      values.add(new StringValueHandler(COL_GEOLOC_CITY,
          geolocation.getCity().orElse(null), COL_GEOLOC_CITY_LENGTH));
      values.add(new StringValueHandler(COL_GEOLOC_ZIP,
          geolocation.getZip().orElse(null), COL_GEOLOC_ZIP_LENGTH));
      // The time zone is stored by its ID string, which loadEntry passes back to the builder as a
      // time zone ID.
      if (geolocation.getTimeZone().isPresent()) {
        values.add(new StringValueHandler(COL_GEOLOC_TIMEZONE,
            geolocation.getTimeZone().get().getID(), COL_GEOLOC_TIMEZONE_LENGTH));
      }
      if (geolocation.getCoordinates().isPresent()) {
        // NumberFormat is not thread-safe, so the shared formatter is locked while in use.
        synchronized (COORDINATE_FORMATTER) {
          // Latitude and longitude are stored as text in the root-locale format so
          // Double.parseDouble in loadEntry can read them back.
          values.add(new StringValueHandler(COL_GEOLOC_LATITUDE,
              COORDINATE_FORMATTER.format(geolocation.getCoordinates().get().getLatitude())));
          values.add(new StringValueHandler(COL_GEOLOC_LONGITUDE,
              COORDINATE_FORMATTER.format(geolocation.getCoordinates().get().getLongitude())));
        }
      }
    }

    // Column list and values come from the same list, so the handler order must match the binding
    // loop below.
    String insertStatement = getInsertStatement(values);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Inserting login history entry for user \"" + username
                + "\" using statement: " + insertStatement);
    }

    try (PreparedStatement st = conn.prepareStatement(insertStatement)) {
      // Positions advance only for handlers that actually bind. With an Oracle literal id first,
      // the timestamp binds at 1 and the username at 2, matching the placeholders, since the
      // literal left no '?' in the SQL.
      int index = 1;
        for (DbValueHandler valueInserter : values) {
          if (valueInserter.bindValue(st, index)) {
            index++;
          }
      }
      st.executeUpdate();
    }
  }

  /**
   * Create the SQL for the insert.
   *
   * @param values The values to insert.
   * @return The SQL for the insert.
   */
  private String getInsertStatement(List<DbValueHandler> values) {
    // For an Oracle entry without geolocation this yields "INSERT INTO login_history
    // (id,login_timestamp,username,ip,header_user_agent,header_accept_encoding,header_accept_language,geoloc_present)
    // VALUES (history_seq.nextVal,?,?,?,?,?,?,?)".
    final StringBuilder sql = new StringBuilder();
    sql.append("INSERT INTO ").append(TABLE_NAME).append(" (");

    Iterator<DbValueHandler> columnIterator = values.iterator();
    while (columnIterator.hasNext()) {
      DbValueHandler inserter = columnIterator.next();
      sql.append(inserter.getColumnName());
      if (columnIterator.hasNext()) {
        sql.append(',');
      }
    }

    sql.append(") VALUES (");
    Iterator<DbValueHandler> valueIterator = values.iterator();
    while (valueIterator.hasNext()) {
      DbValueHandler inserter = valueIterator.next();
      sql.append(inserter.getValueOrPlaceholder());
      if (valueIterator.hasNext()) {
        sql.append(',');
      }
    }
    sql.append(')');

    return sql.toString();
  }

  /**
   * Unlike the public methods, failures are only logged here; the exception from the rollback
   * helper is caught by the outer catch and not rethrown.
   */
  private void cleanupHistory(String username) {
    long startTime = System.currentTimeMillis();
    try (Connection conn = getReadWriteConnection()) {
      try {
        List<Integer> idsToRemove = getIdsToRemove(username, conn);
        int deletedRecords = removeIds(username, conn, idsToRemove);
        conn.commit();
        if (deletedRecords == 1) {
          LOG.debug("Cleaning up 1 history entry for user " + username
                    + " from DB took " + elapsedTimeInMsSince(startTime) + " ms");
        } else if (deletedRecords > 1) {
          LOG.debug("Cleaning up " + deletedRecords + " history entries for user " + username
                    + " from DB took " + elapsedTimeInMsSince(startTime) + " ms");
        }
      } catch (Exception e) {
        tryRollbackTransactionAndRethrow(conn, e);
      }
    } catch (Exception e) {
      LOG.warn(LogTypes.DATABASE_ACCESS,
          "Caught exception while cleaning up login history for user \"" + username
          + "\" from DB after " + elapsedTimeInMsSince(startTime) + " ms)", e);
    }
  }

  private List<Integer> getIdsToRemove(String username, Connection conn) throws SQLException {
    List<Integer> idsToRemove = new ArrayList<>();
    String sql = createSelectStatementForColumn(COL_ID);
    // A scroll-insensitive cursor is needed for the absolute positioning below. With a limit of 5
    // and 8 rows newest first, absolute(6) lands on the sixth row, so the ids of rows 6, 7 and 8
    // are collected.
    try (PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY)) {
      stmt.setString(1, username);
      try (ResultSet rs = stmt.executeQuery()) {
        // Skip all the values that should be kept anyway
        rs.absolute(config.getMaxNumberOfEntries() + 1);
        // Collects the current row's id and steps forward until the cursor passes the last row.
        while (!rs.isAfterLast()) {
          idsToRemove.add(getRowId(rs));
          rs.next();
        }
        return idsToRemove;
      }
    }
  }

  private int removeIds(String username, Connection conn, List<Integer> idsToRemove) throws SQLException {
    // Returning early avoids building a DELETE with an empty IN list.
    if (idsToRemove.isEmpty()) {
      return 0;
    }
    // Three ids give "DELETE FROM login_history WHERE id IN (?,?,?)", one placeholder per id,
    // bound in list order below.
    final StringBuilder sql = new StringBuilder()
        .append("DELETE FROM ").append(TABLE_NAME)
        .append(" WHERE ").append(COL_ID).append(" IN (")
        .append(StringUtils.repeat("?", ",", idsToRemove.size()))
        .append(")");

    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Cleaning up login history for user \"" + username + "\" using statement: " + sql);
    }

    try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
      int parameterIndex = 1;
      for (Integer id : idsToRemove) {
        stmt.setInt(parameterIndex++, id.intValue());
      }

      // The update count becomes the number cleanupHistory reports in its debug log.
      return stmt.executeUpdate();
    }
  }

  @Override
  public void renameUser(String oldUsername, String newUsername){
    long startTime = System.currentTimeMillis();
    try (Connection conn = getReadWriteConnection()) {
      final StringBuilder sql = new StringBuilder();
      sql.append("UPDATE ").append(TABLE_NAME)
          .append(" SET ").append(COL_USERNAME).append(" = ? WHERE ").append(COL_USERNAME)
          .append(" = ?");

      if (LOG.isDebugEnabled()) {
        LOG.debug("Renaming history entries of user \"" + oldUsername
                 + "\" to \"" + newUsername + "\" using statement: " + sql);
      }
      try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
        // Parameter 1 is the SET value and parameter 2 the WHERE value, so the new name is bound
        // first.
        stmt.setString(1,newUsername);
        stmt.setString(2,oldUsername);
        int changes = stmt.executeUpdate();
        conn.commit();
        // Logged even when no rows matched, in which case the count is 0.
        LOG.info(
            "Renamed " + changes + " login history entries for user with new username \""
            + newUsername + "\"");
      } catch (Exception e) {
        tryRollbackTransactionAndRethrow(conn, e);
      }
    } catch (Exception e) {
      LOG.warn(LogTypes.DATABASE_ACCESS, "Caught SQL exception while renaming login history for new username \""
         + newUsername + "\" in DB after " + elapsedTimeInMsSince(startTime) + " ms)", e);
      throw new StoreFailureException(this, e);
    }
  }

  /**
   * Marks the pooled connection read-only and turns off auto-commit, so callers must commit or
   * roll back; the connection is closed by the callers' try-with-resources.
   */
  private Connection getReadonlyConnection() throws SQLException {
    Connection conn = config.getSqlDataSource().getConnection();
    if (!conn.isReadOnly()) {
      conn.setReadOnly(true);
    }
    if (conn.getAutoCommit()) {
      conn.setAutoCommit(false);
    }
    return conn;
  }

  /**
   * Clears a read-only flag the connection may still carry and turns off auto-commit so
   * multi-statement work is committed or rolled back as one unit.
   */
  private Connection getReadWriteConnection() throws SQLException {
    Connection conn = config.getSqlDataSource().getConnection();
    if (conn.isReadOnly()) {
      conn.setReadOnly(false);
    }
    if (conn.getAutoCommit()) {
      conn.setAutoCommit(false);
    }
    return conn;
  }

  /**
   * The generic type lets callers rethrow a caught Exception without wrapping it. A failed
   * rollback is only logged, so the original exception, not the rollback error, reaches the
   * caller.
   */
  private <T extends Exception> void tryRollbackTransactionAndRethrow(Connection conn, T originalException)
      throws T {
    try {
      if (conn != null && !conn.isClosed()) {
        conn.rollback();
      }
    } catch (SQLException e) {
      LOG.warn(LogTypes.DATABASE_ACCESS, "Failed to rollback transaction: " + e.getMessage());
    }
    throw originalException;
  }

  /**
   * Formats with the root locale's symbols, so '.' is the decimal separator, at most 12 fraction
   * digits, rounding half up; 47.12345678901234 becomes 47.123456789012.
   */
  private static NumberFormat coordinateFormatter() {
    NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
    nf.setMaximumFractionDigits(12);
    nf.setRoundingMode(RoundingMode.HALF_UP);
    return nf;
  }

  /**
   * Base for one column of an insert: getInsertStatement asks each for its column name and
   * placeholder or literal, and the binding loop then asks each to bind, in the same list order.
   */
  private abstract static class DbValueHandler {

    private final String columnName;

    public DbValueHandler(String columnName) {
      this.columnName = columnName;
    }

    public String getColumnName() {
      return columnName;
    }

    /**
     * Returns the placeholder character (i.e. '?') or, in subclasses, a literal value.
     *
     * @return The string represented by the value.
     */
    public String getValueOrPlaceholder() {
      // Subclasses that bind a parameter keep this '?', which must be matched by a true return
      // from bindValue.
      return "?";
    }

    /**
     * Binds the value of this instance to the passed positional parameter on the statement.
     *
     * @param statement The statement to bind the value to.
     * @param index The position to bind the value at.
     * @return Whether the value was bound to the position, `false`in case it was bound using a
     *         literal expression.
     * @throws SQLException In case of an underlying {@link SQLException}.
     */
    public abstract boolean bindValue(PreparedStatement statement, int index)
        throws SQLException;
  }

  /**
   * Binds text, optionally cut to a maximum length; its static getValue is also used by loadEntry
   * to read text columns.
   */
  private static class StringValueHandler extends DbValueHandler {

    private final String value;
    private final Optional<Integer> maxLength;

    public StringValueHandler(String columnName, String value) {
      super(columnName);
      this.value = value;
      this.maxLength = Optional.empty();
    }

    public StringValueHandler(String columnName, String value, int maxLength) {
      super(columnName);
      this.value = value;
      this.maxLength = Optional.of(maxLength);
    }

    @Override
    public boolean bindValue(PreparedStatement statement, int index) throws SQLException {
      // StringUtils.left keeps at most the first maxLength characters and returns null for null,
      // so absent values are bound as SQL NULL.
      String valueToSet = value;
      if (maxLength.isPresent()) {
        valueToSet = StringUtils.left(valueToSet, maxLength.get().intValue());
      }
      statement.setString(index, valueToSet);
      return true;
    }

    public static String getValue(ResultSet rs, String columnName) throws SQLException {
      // Whitespace-only or NULL columns both come back as null, so "  " is treated like a missing
      // value.
      return StringUtils.trimToNull(rs.getString(columnName));
    }
  }

  /**
   * Only its static getValue is used by getRowId when reading ids.
   */
  private static class IntegerValueHandler extends DbValueHandler {

    private final Integer value;

    public IntegerValueHandler(String columnName, Integer value) {
      super(columnName);
      this.value = value;
    }

    @Override
    public boolean bindValue(PreparedStatement statement, int index) throws SQLException {
      statement.setInt(index, value);
      return true;
    }

    public static Integer getValue(ResultSet rs, String columnName) throws SQLException {
      // rs.getInt returns 0 for SQL NULL, so a NULL id reads as 0.
      return Integer.valueOf(rs.getInt(columnName));
    }
  }

  private static class BooleanValueAsIntHandler extends DbValueHandler {

    private final Boolean value;

    public BooleanValueAsIntHandler(String columnName, Boolean value) {
      super(columnName);
      this.value = value;
    }

    @Override
    public boolean bindValue(PreparedStatement statement, int index) throws SQLException {
      // Stores true as 1 and false as 0.
      statement.setInt(index, value.booleanValue() ? 1 : 0);
      return true;
    }

    public static Boolean getValue(ResultSet rs, String columnName) throws SQLException {
      // Only 1 counts as true; 0, any other number, and SQL NULL (read as 0) give false.
      return Boolean.valueOf(rs.getInt(columnName) == 1);
    }
  }

  private static class DateValueHandler extends DbValueHandler {

    private final Date value;

    public DateValueHandler(String columnName, Date value) {
      super(columnName);
      this.value = value;
    }

    @Override
    public boolean bindValue(PreparedStatement statement, int index) throws SQLException {
      // A null date binds SQL NULL instead of failing on getTime().
      if (value == null) {
        statement.setTimestamp(index, null);
      } else {
        statement.setTimestamp(index, new Timestamp(value.getTime()));
      }
      return true;
    }

    public static Date getValue(ResultSet rs, String columnName) throws SQLException {
      // Converted back to a plain Date so callers never see the JDBC Timestamp type.
      Timestamp ts = rs.getTimestamp(columnName);
      if (ts == null) {
        return null;
      }
      return new Date(ts.getTime());
    }
  }

  /**
   * Handler that does not bind a value on execution, but replaces the placeholder by a literal
   * value.
   */
  private static class LiteralValueHandler extends DbValueHandler {

    /**
     * Inserted verbatim into the SQL text in place of a '?', so it is not bound as a parameter.
     */
    private final String literalValue;

    public LiteralValueHandler(String columnName, String literalValue) {
      super(columnName);
      this.literalValue = literalValue;
    }

    @Override
    public boolean bindValue(PreparedStatement statement, int index) {
      // Returning false tells the binding loop not to advance the parameter index, since this
      // column added no placeholder.
      return false;
    }

    @Override
    public String getValueOrPlaceholder() {
      return literalValue;
    }
  }
}
