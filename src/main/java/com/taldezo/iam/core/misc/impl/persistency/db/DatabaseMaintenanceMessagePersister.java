/*
 * Stores and reads maintenance messages across two configured tables: a message table keyed by a
 * name column, and a translation table whose rows reference that name and hold one text per
 * language. Every read goes through one query builder. It combines bound constraints with an
 * optional configured filter, sorts by valid-from descending and loads each row's translations on
 * the same connection. Insert, update and delete each open their own connection with auto-commit
 * off, look the message up by name, write the message row and its translations, then commit,
 * rolling back when a check or SQL step fails. Lookups by date and location try an in-memory set
 * of recently found messages first and query the database only when that set yields no match.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import static java.lang.System.currentTimeMillis;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.repeat;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.sysmessage.MaintenanceMessageBean;
import com.taldezo.iam.core.misc.persistency.SqlDataSource;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessage;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessageException;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessagePersister;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessageService;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.LongProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Strings;

/**
 * Serves both the persister and the service interface from one set of configured tables. Table and
 * column names are configuration strings spliced into the SQL text, while message data goes
 * through prepared-statement placeholders.
 */
@Plugin(description = "<p>Database interface for persisting maintenance messages.</p>"
    + "<p>"
    + "The database model is based on two database tables: the first stores message details such"
    + " as validity period,  system availability, etc and the second stores the translations associated"
    + " to the messages.</p>")
@Groups(groupSequence = {
    "Basic Settings",
    "Data Selection and Defaults",
    "Table and Columns"
}, openGroups = "Basic Settings")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseMaintenanceMessagePersister extends DatabasePersisterBase
    implements MaintenanceMessagePersister, MaintenanceMessageService {

  private static final ELogger LOG = ELoggerFactory.getLogger(
      DatabaseMaintenanceMessagePersister.class);
  // Referenced only as an example value of the cache timeout property; nothing reads it at run
  // time.
  private static final long EXAMPLE_VALUE_CACHE_TIMEOUT = 60L;

  // Supplies every connection opened here and, through getDbType, the database type reported to
  // the base class; getDataSource also hands it out as a plain DataSource.
  @PluginProperty(description = "Defines how connections to the database are obtained.", optional = false, displayName = "SQL Data Source")
  @GroupProperty(groupIdentifier = "Basic Settings")
  private SqlDataSource sqlDataSource;

  // Read in seconds and multiplied by 1000 when the cache is pruned; for example 60 keeps an entry
  // whose access date is no older than 60000 ms before the current call.
  @LongProperty(description = "Specifies the number of seconds for which fetched maintenance messages are cached, before"
      + " the underlying database layer is asked again. Thus a maintenance message that becomes valid"
      + " at the point in time <i>t</i> may be deferred at most <i>n</i> seconds.<br/>"
      + "Setting this property to 0 (zero) or omitting this property results in a direct call to the"
      + " underlying database layer every time the provider is asked for a maintenance message.<br/>"
      + "Note that the usage of the location token \"${location}\" in the additional where-clause of the"
      + " message, disables caching.", minValue = 0, exampleValues = {0, EXAMPLE_VALUE_CACHE_TIMEOUT}, optional = true, defaultValue = 0)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private long cacheTimeout;
  // Spliced as-is into every SELECT, INSERT, DELETE and update WHERE part that targets messages.
  @StringProperty(description = "The name of the database table containing the maintenance messages.", optional = false, suggestedValues = {
      "medusa_maint_msg"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageTable;
  // The key of every write path: insert refuses a name that already has a row, while update and
  // delete require exactly one row with it. The translation reference column carries the same
  // value.
  @StringProperty(description = "The name of the column holding the message name.", optional = false, suggestedValues = {
      "name"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColName;
  // Written through BooleanPersistencyHelper on insert and read back through it when rows are
  // loaded.
  @StringProperty(description = "The name of the column that indicates if the system is available for this message.", optional = false, suggestedValues = {
      "system_available"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColSystemAvailable;
  // A row whose active value reads false is dropped by the date and location lookup even when its
  // dates match, because the SQL itself does not filter on this column.
  @StringProperty(description = "The name of the column that indicates if the message is active.", optional = false, suggestedValues = {
      "active"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColActive;
  // Besides the lower date bound, this column is the sort key of every message query, newest
  // valid-from first.
  @StringProperty(description = "The name of the column that stores the message's valid-from date.", optional = false, suggestedValues = {
      "valid_from"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColValidFrom;
  // The date lookup requires valid-from <= date and valid-to >= date, so both ends of the period
  // are inclusive, in SQL as well as in the in-memory recheck.
  @StringProperty(description = "The name of the column that stores the message's valid-to date.", optional = false, suggestedValues = {
      "valid_to"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColValidTo;
  // When blank, inserts leave the column out, loaded messages get a null location and updates skip
  // it. When set, the date lookup filters on equality, or on "is null" when the requested location
  // is null.
  @StringProperty(description = "The name of the column that stores the message's location identifier. A"
      + " message may have a location or not."
      + " Messages with different locations are independent of each other.", optional = true, suggestedValues = {
      "location"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColLocation;
  // When configured, a new row is written with version 0 and updates pass the stored version id to
  // the base-class helper.
  @StringProperty(description = "Name of a database column containing a numerical version id that is automatically"
      + " incremented by one when a record is changed. Such a technical column is used by some"
      + " applications or libraries (such as Hibernate) to implement optimistic locking."
      + "<p/>The"
      + " column must be of an integer type. Usually a long type is used.", optional = true, suggestedValues = {
      "rowVersionId"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColVersionId;
  // On insert this and the modification date column receive the same timestamp, taken once before
  // binding.
  @StringProperty(description = "Name of a database column with the date and time this record was created. The"
      + " timestamp is written by this plugin at the time the record is inserted by this plugin."
      + "<p/>The type of the column must be compatible with a timestamp."
      + "<p/>Note that - if configured (see separate property) - user information may alos be"
      + " written to the database at the same time.", optional = true, suggestedValues = {
      "rowInsertDate"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColRecordInsertionDate;
  // On insert this column receives the value of recordModificationUser, the same value written to
  // the modification user column.
  @StringProperty(description = "Name of a database column with the name of the system that inserted the"
      + " record. The name is determined by configuration property \"record-modification-user\" and is"
      + " written by this plugin at the time the record is inserted by this plugin"
      + "<p/>Note that - if configured (see separate property) - the insertion date may alo be"
      + " written to the database at the same time.", optional = true, suggestedValues = {
      "rowInsertUser"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColRecordInsertionUser;
  // Set to the insert time when a row is created and to the current time by each successful
  // update.
  @StringProperty(description = "Name of a database column with the date and time this record was modified. The"
      + " timestamp is written by this plugin at the time the record is modified by this plugin."
      + "<p/>The type of column must"
      + " be compatible with a timestamp.<p/>Note that - if configured (see separate property) - user"
      + " information may also be written to the database at the same time.", optional = true, suggestedValues = {
      "rowUpdateDate"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColRecordModificationDate;
  // Rewritten with recordModificationUser on every update, next to the modification date.
  @StringProperty(description = "Name of a database column with the name of the system that modified the"
      + " record. The name is determined by configuration property \"record-modification-user\" and is"
      + " written by this plugin at the time the record is modified by this plugin."
      + "<p/>Note that - if configured (see separate property - the modification date may also be written"
      + " to the database at the same time.", optional = true, suggestedValues = {
      "rowUpdateUser"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String messageColRecordModificationUser;
  // Appended as " AND (clause)" to message SELECTs, to the message DELETE and to the WHERE part
  // used by updates, but not to inserts. The parentheses keep an OR inside the clause from
  // widening the other conditions.
  @StringProperty(optional = true,
      exampleValues = {
          "GROUP = 'cus1' AND MANDATE = 'abc'",
          "deleted=0"
      }, description = "Optional SQL query condition that is added to the where clause when searching for,"
      + " updating or deleting messages.<br/>The SQL query <i>without</i> an additional where clause"
      + " is something like"
      + " <code>SELECT * FROM message_table WHERE VALID_FROM &lt;= now AND VALID_TO &gt;= now</code>"
      + ".<br/> The SQL query <i>with</i> an additional where clause <code>xyz</code> is:"
      + " <code>SELECT * FROM message_table WHERE VALID_FROM &lt;= now AND VALID_TO &gt;= now AND (xyz)</code>"
      + ".<p>Note that this where clause may be overridden for the message lookup"
      + " using property \"Message Lookup Additional Where Clause\".</p>")
  @GroupProperty(groupIdentifier = "Data Selection and Defaults")
  private String messageAdditionalWhereClause;
  // Rows here are matched to a message only by the name value in the reference column; the message
  // name is bound into every select, insert, update and delete on this table.
  @StringProperty(description = "The name of the database table containing the translations for the maintenance messages. Records in this table belong to a message table record (i.e. a foreign key to the message table).", optional = false, suggestedValues = {
      "medusa_maint_msg_tnsl"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String translationTable;
  // Holds the message name; it is the first bound value in translation selects, inserts, updates
  // and deletes.
  @StringProperty(description = "The name of the column in the translation table that references messages (the referred column in the message table is the one specified by <code>message-col-name</code>", optional = false, suggestedValues = {
      "message_ref"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String translationColMessageRef;
  // Together with the reference column this forms the key used to update or delete one
  // translation; the loaded map uses its value as key.
  @StringProperty(description = "The name of the column that holds the language of the translation.", optional = false, suggestedValues = {
      "language"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String translationColLanguage;
  @StringProperty(description = "The name of the column that holds the translated message.", optional = false, suggestedValues = {
      "message"})
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String translationColMessage;
  // Appended in parentheses to translation selects, to translation deletes and to the WHERE part
  // used for translation updates.
  @StringProperty(description = "Optional SQL query condition that is added to the where clause when searching"
      + " for translations.<br/>The SQL query <i>without</i> an additional where clause is something like"
      + " <code>SELECT * FROM translation_table WHERE language = 'en'</code>.<br/>"
      + " The SQL query <i>with</i> an additional where clause"
      + " <code>xyz</code> is:"
      + " <code>SELECT * FROM translation_table WHERE language = 'en' AND xyz</code>. ", optional = true,
      exampleValues = {
          "GROUP = 'cus1' AND MANDATE = 'abc'",
          "deleted=0"
      })
  @GroupProperty(groupIdentifier = "Data Selection and Defaults")
  private String translationAdditionalWhereClause;
  // Written to both user columns on insert and to the modification user column on update, whenever
  // those columns are configured.
  @StringProperty(description = "Specifies a string (typically the name associated with the system using this plugin)"
      + " that is written to the database fields specified by properties"
      + " \"message-col-record-insertion-user\" and"
      + " \"message-col-record-modification-user\" when this plugin creates or modifies a record.", optional = true, suggestedValues = {
      "Airlock"}, defaultValue = "Medusa")
  @GroupProperty(groupIdentifier = "Table and Columns")
  private String recordModificationUser;
  // Each entry's column is appended to the message INSERT column list and its value is appended
  // verbatim after the placeholders. The values are therefore SQL text rather than bound
  // parameters and do not count toward the placeholder total.
  @PluginListProperty(optional = true,
      description = """
          This property defines a list of
          name/value pairs used in insert statements when a new record is inserted.
          <p>
          This allows you to add arbitrary fixed or dynamic values when a new record is created.
          This is useful if some database fields may not be NULL but are not inserted by this plugin by default.
          </p><p>
          <b>Caution</b>Make sure to appropriately escape values (e.g. use single quotes around strings).
          They are used as provided in the SQL insert statements. This allows calling database dependent
          functions (e.g. in order to get a sequence number, system date, etc).
          </p>""")
  @GroupProperty(groupIdentifier = "Data Selection and Defaults")
  private List<DatabaseField> additionalInsertData;
  // Handled like the message list, but for translation inserts: the columns follow the three fixed
  // ones and the values follow the three placeholders as raw SQL text.
  @PluginListProperty(optional = true,
      description = """
          This property defines a list of
          name/value pairs used in insert statements when a new record is inserted.
          <p>
          This allows you to add arbitrary fixed or dynamic values when a new record is created.
          This is useful if some database fields may not be NULL but are not inserted by this plugin by default.
          </p><p>
          <b>Caution</b>Make sure to appropriately escape values (e.g. use single quotes around strings). They are used as provided in the SQL insert statements.
          This allows calling database dependent functions (e.g. in order to get a sequence number, system date, etc).
          </p>""")
  @GroupProperty(groupIdentifier = "Data Selection and Defaults")
  private List<DatabaseField> additionalInsertDataTranslations;
  // Messages returned by earlier date lookups, shared by all callers of this instance. Both places
  // that touch it synchronize on the set itself. Pruning casts each entry to
  // MaintenanceMessageBean, which holds because only results built from database beans are added.
  private final Set<MaintenanceMessage> cache = new HashSet<>();

  // Hands the database type of the configured data source to the base class, which uses it for its
  // own statement handling.
  @Override
  protected DatabaseType getDbType() {
    return sqlDataSource.getDbType();
  }

  // Finds the message valid at the given date for the given location. The cached messages are
  // tried first and the database is queried only on a miss, so as long as a cached entry still
  // matches, rows that became valid later are not seen until that entry ages out.
  @Override
  public MaintenanceMessage getMaintenanceMessage(Date date,
      String location) throws MaintenanceMessageException {
      Objects.requireNonNull(date, "date null");

      // The cache is passed as a fresh list, so the filter's removals of inactive or out-of-date
      // entries touch that copy only; expired entries were already pruned from the set itself.
      MaintenanceMessage result = getMaintenanceMessageInternal(
          getMaintenanceMessagesFromCache(), date, location
      );
      // Null here means no cached message is active, covers the date and has the same location.
      if (result == null) {
        //Create constraints
        List<PreparedConstraint> dateConstraints = new ArrayList<>(3);

        // Example with a location column named "location" and a null location: the clauses become
        // "location is null", "valid_from <= ?" and "valid_to >= ?". Only the two dates are bound,
        // at positions 1 and 2, because a constraint without a value binds nothing.
        if (isNotBlank(getMessageColLocation())) {
          if (location == null) {
            dateConstraints.add(new PreparedConstraint(
                getMessageColLocation() + " is null"));
          } else {
            dateConstraints.add(new PreparedConstraint(
                getMessageColLocation() + " = ?", location));
          }
        }

        // The date is bound later as a Timestamp built from its milliseconds, so time of day takes
        // part in both comparisons.
        dateConstraints.add(new PreparedConstraint(
            getMessageColValidFrom() + " <= ?", date));
        dateConstraints.add(new PreparedConstraint(
            getMessageColValidTo() + " >= ?", date));

        // Database rows are run through the same in-memory filter as the cache, which also drops
        // inactive rows and picks one message when several overlap.
        try {
          //Get messages from DB
          List<MaintenanceMessageBean> msgFd = getMaintenanceMessagesFromDb(
              dateConstraints);
          //Search message in list
          result = getMaintenanceMessageInternal(msgFd, date, location);
          // Only a found message is cached; a miss queries the database again on the next call.
          if (result != null) {
            synchronized (cache) {
              cache.add(result);
            }
          }
        } catch (SQLException e) {
          throw new MaintenanceMessageException(
              "Could not get maintenance messages", e);
        }
      }

      return result;
  }

  // Removes from the given collection every message that is inactive or whose period excludes the
  // date, so callers must pass a modifiable collection they own. Among the remaining messages with
  // an equal location (null matches null, case-sensitive) it returns the one with the latest
  // valid-to. Example: A valid to 10:00 and B valid to 12:00, both matching, yield B. Returns null
  // when none match.
  private MaintenanceMessage getMaintenanceMessageInternal(
      Collection<? extends MaintenanceMessage> messages, Date date,
      String location) {
    Objects.requireNonNull(messages, "messages null");
    Objects.requireNonNull(date, "date null");
    MaintenanceMessage result = null;
    //Check each message for time limits
    Iterator<? extends MaintenanceMessage> it = messages.iterator();
    while (it.hasNext()) {
      MaintenanceMessage msg = it.next();
      // before and after are strict, so a date exactly equal to valid-from or valid-to still
      // counts as inside the period.
      if ((!msg.isActive()) || (date.before(msg.getValidFrom())) || (date.after(msg.getValidTo()))) {
        //Current is out of board - remove it
        it.remove();
      } else if (Strings.CS.equals(location, msg.getLocation())) {
        //Set or handle if necessary
        if (result == null) {
          // A valid message at another location is neither removed nor chosen; it just stays in
          // the collection.
          result = msg;
        } else if (result.getValidTo().before(msg.getValidTo())) {
          //Current is ahead of result
          LOG.debug(
              "Two maintenance messages have overlapping validity: "
                  + result.getName()
                  + " and " + msg.getName());
          // On equal valid-to dates the message seen first is kept. For database results that is
          // the one with the later valid-from, because of the descending sort.
          result = msg;
        }
      }
    }

    return result;
  }

  // Drops cache entries whose access date lies before now minus the timeout and returns the rest
  // in a new list. Example: timeout 60 at time T gives a cutoff of T minus 60000 ms, so an entry
  // accessed at T minus 61000 ms is removed and one at T minus 30000 ms is kept. With timeout 0
  // the cutoff is the current instant.
  private List<MaintenanceMessage> getMaintenanceMessagesFromCache() {
    Date expirationTime = new Date(currentTimeMillis() - getCacheTimeout()
        * 1000L);

    List<MaintenanceMessage> result = new ArrayList<>();

    // Pruning and copying happen under the same lock as the add in getMaintenanceMessage, so
    // iterating the set cannot overlap a concurrent insertion.
    synchronized (cache) {
      Iterator<MaintenanceMessage> it = cache.iterator();
      while (it.hasNext()) {
        MaintenanceMessageBean cur = (MaintenanceMessageBean) it.next();
        if (cur.getAccessDate().before(expirationTime)) {
          it.remove();
        } else {
          result.add(cur);
        }
      }
    }

    return result;
  }

  // Deletes the message row and all its stored translations in one transaction, after confirming
  // that exactly one row carries the name. Throws NotFoundException for none and
  // NotUniqueException for several, rolling back first.
  @Override
  @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
  public void deleteMaintenanceMessage(MaintenanceMessage message)
          throws NotFoundException, NotUniqueException, PersisterException {

    long startTime = currentTimeMillis();
    Objects.requireNonNull(message, "message null");
    String name = message.getName();
    // Describes the step in progress for the wrapping PersisterException; it stays empty if the
    // failure occurs before the delete statement is reached.
    String exceptionMessage = "";
    Connection conn = null;

    try {
      // Open DB connection on which we do all changes
      conn = getDataSource().getConnection();
      // Auto-commit is off so that the message delete and the translation deletes are committed or
      // rolled back together.
      conn.setReadOnly(false);
      conn.setAutoCommit(false);

      // Search for message
      List<PreparedConstraint> nameConstraints = new ArrayList<>(1);
      nameConstraints.add(new PreparedConstraint(getMessageColName() + " = ?",
          name));
      // The lookup runs on its own read-only connection inside getMaintenanceMessagesFromDb, not
      // on conn, and applies the configured message filter, so a row outside that filter counts as
      // not found.
      List<MaintenanceMessageBean> messages =
          getMaintenanceMessagesFromDb(nameConstraints);
      if (messages.isEmpty()) {
        throw new NotFoundException("No record found for message \"" + name
                + "\"");
      } else if (messages.size() > 1) {
        throw new NotUniqueException("Message not unique: \"" + name + "\"");
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Deleting message \"" + name + "\"");
        }

        //Create delete Statement for message itself
        StringBuilder sql = new StringBuilder();
        // The same additional filter as in the lookup is appended, so the delete targets the row
        // the lookup found.
        sql.append("DELETE FROM ").append(getMessageTable()).append(
            " WHERE ").append(
            getMessageColName()).append(
            " = ?");
        if (isNotBlank(messageAdditionalWhereClause)) {
          sql.append(" AND (").append(messageAdditionalWhereClause).append(
              ')');
        }

        // Delete message
        exceptionMessage = "Deleting message \"" + name + "\"";

        // The affected-row count is not examined; the name check above has already established
        // that there is one row.
        try (PreparedStatement st = conn.prepareStatement(sql.toString())) {
          st.setString(1, name);
          // The translations deleted next are the languages of the stored row as loaded by the
          // lookup, not those of the argument, and each delete runs on conn inside this
          // transaction.
          st.executeUpdate();
        }

        //Delete all translations of this message
        for (String lang : messages.getFirst().getLanguages()) {
          // All languages stored for this message are deleted here, each on the same
          // transactional connection.
          deleteTranslation(name, lang, conn);
        }

        //Commit
        conn.commit();

        // The whole message object is concatenated into this debug text, while the other log lines
        // use only its name.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Committed deletion of message \"" + message + "\" "
              + "(took " + (currentTimeMillis() - startTime)
              + " ms)");
        }
      }
    } catch (NotFoundException | NotUniqueException e) {
      // Roll back the transaction before forwarding the exception
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught SQL exception while inserting \"" + name + "\" to "
                + "DB after " + (currentTimeMillis() - startTime) + " ms)");
      }
      try {
        // conn cannot be null here, since both exceptions are raised only after the connection was
        // obtained.
        if (!conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException e2) {
        throw new PersisterException("Error while rolling back " + "transaction because handling another exception (the"
            + " original exception I tried to handle was: " + e.toString()
            + ")", e2);
      }

      // Rethrown unchanged after the rollback so callers can tell a missing row from a duplicate.
      throw e;
    } catch (SQLException e) {
      try {
        // conn is still null when getConnection itself failed, hence the extra check in this
        // branch.
        if (conn != null && !conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException e2) {
        throw new PersisterException("Error while rolling back " + "transaction because handling another exception (the"
            + " original exception I tried to handle was: " + e.toString()
            + ")", e2);
      }
      // Any SQL failure during lookup, delete or commit surfaces as a PersisterException carrying
      // the step description.
      throw new PersisterException("Error while searching or inserting "
          + "message \"" + name + "\" (" + exceptionMessage + ")", e);
    } finally {
      // The connection is closed on every path; a failure to close is only logged so it cannot
      // replace the real outcome.
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          LOG.debug(
              "Error closing connection " + conn + ": " + e.getMessage()
                  + " - ignoring.");
        }
      }
    }
  }

  // Loads a message by name through the shared read-only query, translations included, and returns
  // it only when exactly one row matches; the configured message filter applies here too.
  @Override
  public MaintenanceMessage getMaintenanceMessageByName(String name)
          throws NotFoundException, NotUniqueException, PersisterException {
    try {
      //Create constraint
      List<PreparedConstraint> nameConstraints = new ArrayList<>(1);
      nameConstraints.add(new PreparedConstraint(getMessageColName() + " = ?",
          name));

      // Search for message
      List<MaintenanceMessageBean> messages = getMaintenanceMessagesFromDb(
          nameConstraints);

      if (messages.isEmpty()) {
        throw new NotFoundException("No record found for message \"" + name
                + "\"");
      } else if (messages.size() > 1) {
        throw new NotUniqueException("Message not unique: \"" + name + "\"");
      } else {
        return messages.getFirst();
      }
    } catch (SQLException e) {
      throw new PersisterException("Caught SQL exception while looking up "
          + "\"" + name + "\" from DB.", e);

    }
  }

  // Passing null constraints selects every row that passes the configured filter, sorted by
  // valid-from descending. The cache is neither consulted nor filled.
  @Override
  public List<MaintenanceMessage> getAllMaintenanceMessages()
          throws PersisterException {
    List<MaintenanceMessageBean> result;
    try {
      result = getMaintenanceMessagesFromDb(null);
    } catch (SQLException e) {
      throw new PersisterException("Could not get maintenance messages", e);
    }

    // Copying into a new list gives the interface element type the method declares.
    return new ArrayList<>(result);
  }

  // Inserts the message row and one translation row per language on one connection and commits
  // them together. Throws NotUniqueException, after rolling back, when the lookup already finds a
  // row with the name.
  @Override
  @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
  public void insertMaintenanceMessage(MaintenanceMessage message)
          throws NotUniqueException, PersisterException {

    long startTime = currentTimeMillis();
    Objects.requireNonNull(message, "message null");
    String name = message.getName();
    Connection conn = null;
    String exceptionMessage = "";

    try {
      //Open DB connection on which we do all changes
      conn = getDataSource().getConnection();
      conn.setReadOnly(false);
      // With auto-commit off, a failed translation insert also undoes the message row.
      conn.setAutoCommit(false);

      //Search for message
      List<PreparedConstraint> nameConstraints = new ArrayList<>(1);
      nameConstraints.add(new PreparedConstraint(getMessageColName() + " = ?",
          name));
      List<MaintenanceMessageBean> messages =
          getMaintenanceMessagesFromDb(nameConstraints);
      // The existence check runs on a separate read-only connection through
      // getMaintenanceMessagesFromDb and applies the configured message filter.
      if (!messages.isEmpty()) {
        throw new NotUniqueException("Maintenance message with name \"" + name
            + "\" already exists");
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Inserting maintenance message into database: \"" + name
              + "\"");
        }

        //Create insert Statement
        int numberOfParameters = 0;

        // numberOfParameters counts one placeholder per column added below: five fixed columns
        // plus each configured optional column, up to eleven.
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(getMessageTable()).append(" (");

        sql.append(getMessageColName());
        numberOfParameters++;

        sql.append(", ").append(getMessageColSystemAvailable());
        numberOfParameters++;

        sql.append(", ").append(getMessageColActive());
        numberOfParameters++;

        sql.append(", ").append(getMessageColValidFrom());
        numberOfParameters++;

        sql.append(", ").append(getMessageColValidTo());
        numberOfParameters++;

        // Each optional column is added only when configured; the binding code repeats the same
        // tests in the same order so that positions keep matching.
        if (isNotBlank(getMessageColLocation())) {
          sql.append(", ").append(getMessageColLocation());
          numberOfParameters++;
        }

        if (isNotBlank(getMessageColVersionId())) {
          sql.append(", ").append(getMessageColVersionId());
          numberOfParameters++;
        }

        if (isNotBlank(getMessageColRecordInsertionDate())) {
          sql.append(", ").append(getMessageColRecordInsertionDate());
          numberOfParameters++;
        }

        if (isNotBlank(getMessageColRecordInsertionUser())) {
          sql.append(", ").append(getMessageColRecordInsertionUser());
          numberOfParameters++;
        }

        if (isNotBlank(getMessageColRecordModificationDate())) {
          sql.append(", ").append(getMessageColRecordModificationDate());
          numberOfParameters++;
        }

        if (isNotBlank(getMessageColRecordModificationUser())) {
          sql.append(", ").append(getMessageColRecordModificationUser());
          numberOfParameters++;
        }

        List<DatabaseField> addlInsData = additionalInsertData;
        // The extra columns come after all placeholder columns so their raw values line up after
        // the placeholders. Example: with only a location column and one extra field (column X,
        // value Y) the text is "INSERT INTO t (name, sa, active, vf, vt, loc,X) VALUES
        // (?,?,?,?,?,?,Y)".
        if (addlInsData != null) {
          for (DatabaseField dbf : addlInsData) {
            sql.append(',');
            sql.append(dbf.getColumn());
          }
        }

        // Add closing parenthesis of listing of columns and opening
        // parenthesis of list of values
        sql.append(") VALUES (");

        //Add placeholders for variable fields
        sql.append(repeat("?", ",", numberOfParameters));

        // Add additional data as defined in additionalInsertData
        if (addlInsData != null) {
          // Values are appended without quoting or escaping, exactly as configured.
          for (DatabaseField dbf : addlInsData) {
            sql.append(',');
            sql.append(dbf.getValue());
          }
        }

        // Add closing parenthesis
        sql.append(')');

        // Insert message
        exceptionMessage = "Insert SQL statement was \"" + sql.toString()
            + "\"";

        // pos is incremented before each bind, so positions 1 to 5 are always name, system
        // available, active, valid-from and valid-to; the optional columns follow in the order
        // they were appended.
        try (PreparedStatement st = conn.prepareStatement(sql.toString())) {
          int pos = 0;
          // One instant shared by the insertion and modification date columns, so both record the
          // same time.
          Timestamp now = new Timestamp(currentTimeMillis());

          pos++;
          st.setString(pos, message.getName());
          pos++;
          BooleanPersistencyHelper.setBoolean(st, pos, message.isSystemAvailable());
          pos++;
          BooleanPersistencyHelper.setBoolean(st, pos, message.isActive());
          pos++;
          // Dates are converted to Timestamp via their milliseconds, keeping time of day.
          st.setTimestamp(pos, new Timestamp(message.getValidFrom().getTime()));
          pos++;
          st.setTimestamp(pos, new Timestamp(message.getValidTo().getTime()));

          if (isNotBlank(getMessageColLocation())) {
            pos++;
            st.setString(pos, message.getLocation());
          }

          if (isNotBlank(getMessageColVersionId())) {
            pos++;
            // A new row always starts at version 0.
            st.setLong(pos, 0);
          }
          if (isNotBlank(getMessageColRecordInsertionDate())) {
            pos++;
            st.setTimestamp(pos, now);
          }
          if (isNotBlank(getMessageColRecordInsertionUser())) {
            pos++;
            st.setString(pos, getRecordModificationUser());
          }

          if (isNotBlank(getMessageColRecordModificationDate())) {
            pos++;
            st.setTimestamp(pos, now);
          }

          if (isNotBlank(getMessageColRecordModificationUser())) {
            pos++;
            st.setString(pos, getRecordModificationUser());
          }

          st.executeUpdate();
        }

        //Insert all translations of this message
        for (String lang : message.getLanguages()) {
          // Each translation insert runs on the same connection, so it belongs to the transaction
          // committed next.
          String translation = message.getMessage(lang);
          insertTranslation(name, lang, translation, conn);
        }

        //Commit
        conn.commit();

        if (LOG.isDebugEnabled()) {
          LOG.debug("Committed insertion of message \"" + name + "\" (took "
              + (currentTimeMillis() - startTime) + " ms)");
        }
      }
    } catch (NotUniqueException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught SQL exception while inserting \"" + name + "\" to "
            + "DB after " + (currentTimeMillis() - startTime) + " ms)");
      }
      try {
        // conn is non-null here because the exception is raised only after the connection was
        // obtained.
        if (!conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException e2) {
        throw new PersisterException("Error while rolling back " + "transaction because handling another exception (the"
            + " original exception I tried to handle was: " + e.toString()
            + ")", e2);
      }
      // Rethrown unchanged after the rollback.
      throw e;
    } catch (SQLException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught SQL exception while inserting \"" + name + "\" to "
            + "DB after " + (currentTimeMillis() - startTime) + " ms)");
      }
      try {
        // Null check needed, since getConnection may be what failed.
        if (conn != null && !conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException e2) {
        throw new PersisterException("Error while rolling back " + "transaction because handling another exception (the"
            + " original exception I tried to handle was: " + e.toString()
            + ")", e2);
      }
      // Wraps the SQL failure; after the statement is built, the description contains the full
      // INSERT text.
      throw new PersisterException("Error while searching or inserting "
          + "message \"" + name + "\" (" + exceptionMessage + ")", e);
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          LOG.debug(
              "Error closing connection " + conn + ": " + e.getMessage()
                  + " - ignoring.");
        }
      }
    }
  }

  // Updates an existing row field by field, reconciles its translations, then writes the version
  // id and the modification date and user, all in one transaction. Each field goes through a
  // base-class helper given the table, the column, a WHERE part with a name placeholder, the
  // stored and requested values, a description and the values to bind.
  @Override
  @SuppressFBWarnings("REC_CATCH_EXCEPTION")
  public void updateMaintenanceMessage(MaintenanceMessage message)
          throws NotFoundException, NotUniqueException, PersisterException {

    long startTime = currentTimeMillis();
    Objects.requireNonNull(message, "message null");
    String name = message.getName();
    String exceptionMessage = "";
    Connection conn = null;

    try {
      // Open DB connection on which we do all changes
      conn = getDataSource().getConnection();
      conn.setReadOnly(false);
      conn.setAutoCommit(false);

      //Search for message
      List<PreparedConstraint> nameConstraints = new ArrayList<>(1);
      // The lookup runs on its own read-only connection through getMaintenanceMessagesFromDb, and
      // its result supplies the stored values compared against below.
      nameConstraints.add(new PreparedConstraint(getMessageColName() + " = ?",
          name));
      List<MaintenanceMessageBean> messages =
          getMaintenanceMessagesFromDb(nameConstraints);

      if (messages.isEmpty()) {
        throw new NotFoundException("Maintenance message not found: \"" + name
            + "\"");
      } else if (messages.size() > 1) {
        throw new NotUniqueException("Maintenance message not unique: \""
            + name + "\"");
      } else {
        // The stored bean provides the old value for each field and the set of languages currently
        // stored.
        MaintenanceMessageBean messageFromDb = messages.getFirst();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Updating maintenance message \"" + name + "\"");
        }

        // Update "system available" flag
        updateBooleanValue(conn, getMessageTable(),
            getMessageColSystemAvailable(), getMessagePreparedWherePart(),
            messageFromDb.isSystemAvailable(), message.isSystemAvailable(),
            "Updating system available flag for maintenance message \"" + name
            + "\"", name);

        // Update "active" flag
        updateBooleanValue(conn, getMessageTable(),
            getMessageColActive(), getMessagePreparedWherePart(),
            messageFromDb.isActive(), message.isActive(),
            "Updating active flag for maintenance message \"" + name
            + "\"", name);

        // Update "valid-from" and "valid-to"
        updateDatetimeValue(conn, getMessageTable(),
            getMessageColValidFrom(), getMessagePreparedWherePart(),
            messageFromDb.getValidFrom(), message.getValidFrom(),
            "Updating valid-from for maintenance message \"" + name + "\"",
            name);

        // Valid-to is written after valid-from; both go through the same connection and become
        // visible only at commit.
        updateDatetimeValue(conn, getMessageTable(),
            getMessageColValidTo(), getMessagePreparedWherePart(),
            messageFromDb.getValidTo(), message.getValidTo(),
            "Updating valid-to for maintenance message \"" + name + "\"",
            name);

        // Update location identifier
        if (isNotBlank(getMessageColLocation())) {
          // Only attempted when a location column is configured, since loaded messages otherwise
          // carry a null location.
          updateStringValue(conn, getMessageTable(),
              getMessageColLocation(), getMessagePreparedWherePart(),
              messageFromDb.getLocation(), message.getLocation(),
              "Updating location identifier for maintenance message \""
              + name + "\"", false, name);
        }

        // Update or insert all translations of this message
        Set<String> languagesFromDb = messageFromDb.getLanguages();
        // languagesFromDb.remove returns true for a stored language and takes it out of the set,
        // so after the loop the set holds only languages that are stored but no longer requested.
        // Example: stored {en, de}, requested {en, fr}: en is updated if its text changed, fr is
        // inserted and de is deleted.
        for (String lang : message.getLanguages()) {
          String translation = message.getMessage(lang);
          if (languagesFromDb.remove(lang)) {
            // The translation was found in the DB -> update
            String translationFromDb = messageFromDb.getMessage(lang);
            // Null-safe, case-sensitive comparison; an unchanged text issues no statement.
            if (!Strings.CS.equals(translation, translationFromDb)) {
              // The two trailing values, name and language, bind the two placeholders of the
              // translation WHERE part in that order.
              updateStringValue(conn, getTranslationTable(),
                  getTranslationColMessage(),
                  getTranslationPreparedWherePart(), translationFromDb,
                  translation,
                  "Updating \"" + lang + "\" translation for message \"" + name + "\"",
                  false, name, lang);
            }
          } else // The translation was not found in the DB -> insert
          {
            // Inserted on the same connection, so a failure here rolls back the field updates
            // already made.
            insertTranslation(name, lang, translation, conn);
          }
        }

        // The languages that are left in 'languagesFromDb' have been
        // deleted
        // -> delete from DB
        for (String lang : languagesFromDb) {
          // Deletes run after all inserts and updates, removing each language absent from the
          // request.
          deleteTranslation(name, lang, conn);
        }

        // Set version id
        updateLongValue(conn, getMessageTable(), getMessageColVersionId(),
            getMessagePreparedWherePart(), null, messageFromDb.getVersionId(),
            "Updating version id for maintenance message \"" + name + "\"",
            name);

        // Set record modification time and user
        updateDatetimeValue(conn, getMessageTable(),
            getMessageColRecordModificationDate(),
            getMessagePreparedWherePart(),
            null, new Date(currentTimeMillis()),
            "Updating modification date for maintenance message \""
            + name + "\"", name);

        // The modification user is rewritten on every update, together with the current time
        // written just before.
        updateStringValue(conn, getMessageTable(),
            getMessageColRecordModificationUser(),
            getMessagePreparedWherePart(),
            null, getRecordModificationUser(),
            "Updating modification user for maintenance message \"" + name
            + "\"", false, name);

        // Commit
        conn.commit();

        if (LOG.isDebugEnabled()) {
          LOG.debug("Committed updates to maintenance message \"" + name
              + "\" "
              + "(took " + (currentTimeMillis() - startTime) + " ms)");
        }
      }
    } // Roll back the transaction before forwarding the exception
    catch (NotFoundException | NotUniqueException e) {
      // Logs, rolls back and rethrows the lookup result unchanged; conn is non-null because the
      // lookup follows getConnection.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught SQL exception while updateing \"" + name + "\" to "
            + "DB after " + (currentTimeMillis() - startTime) + " ms)");
      }
      try {
        if (!conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException e2) {
        throw new PersisterException("Error while rolling back " + "transaction because handling another exception (the"
            + " original exception I tried to handle was: " + e.toString()
            + ")", e2);
      }

      throw e;
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Caught SQL exception while updating \"" + name + "\" to "
            + "DB after " + (currentTimeMillis() - startTime) + " ms)");
      }
      try {
        if (conn != null && !conn.isClosed()) {
          conn.rollback();
        }
      } catch (SQLException e2) {
        throw new PersisterException("Error while rolling back " + "transaction because handling another exception (the"
            + " original exception I tried to handle was: " + e.toString()
            + ")", e2);
      }

      throw new PersisterException("Error while searching or updating "
          + "message \"" + name + "\" (" + exceptionMessage + ")", e);
    } finally {
      // The connection is closed on every path, and a close failure is only logged.
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          LOG.debug(
              "Error closing connection " + conn + ": " + e.getMessage()
                  + " - ignoring.");
        }
      }
    }
  }

  // Runs one SELECT on the message table with the given constraints (null means none), ANDs in the
  // configured filter and orders by valid-from descending. For each row it builds a
  // MaintenanceMessageBean and loads its translations on the same connection.
  @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
  private List<MaintenanceMessageBean> getMaintenanceMessagesFromDb(
      List<PreparedConstraint> constraints) throws SQLException {
    long startTime = currentTimeMillis();

    //Prepare sql string
    List<MaintenanceMessageBean> result = new ArrayList<>();
    // "WHERE 1=1" lets every constraint and the filter be appended with a leading AND, with no
    // special case for the first one.
    StringBuilder sql = new StringBuilder();
    //Select *
    sql.append("SELECT * FROM ").append(getMessageTable()).append(
        " WHERE 1=1 ");
    //Add where clause filter (if defined)
    if (constraints != null) {
      for (PreparedConstraint c : constraints) {
        sql.append(" AND ").append(c.getPreparedWhereClause());
      }
    }
    //Additional where clause from configuration (if defined)
    if (isNotBlank(messageAdditionalWhereClause)) {
      sql.append(" AND (").append(messageAdditionalWhereClause).append(
              ')');
    }
    // The descending sort makes the newest valid-from appear first, which decides ties in the
    // in-memory selection.
    sql.append(" ORDER BY ").append(getMessageColValidFrom()).append(" DESC");

    // Get DB connection
    try (Connection conn = getDataSource().getConnection()) {
      // The connection is read-only and closed by the try block, so reads never take part in a
      // caller's write transaction.
      conn.setReadOnly(true);

      // Get messages
      String preparedQueryString = sql.toString();

      try (PreparedStatement ps = conn.prepareStatement(preparedQueryString)) {
        //Bind the variables values
        if (constraints != null) {
          // index advances only for constraints that carry a value, because clauses such as "is
          // null" have no placeholder.
          int index = 1;
          for (PreparedConstraint p : constraints) {
            Object o = p.getValueToBind();
            if (o != null) {
              // Timestamp is tested before Date because it extends Date; a plain Date is converted
              // so the time of day is bound as well.
              if (o instanceof Timestamp timestamp) {
                ps.setTimestamp(index, timestamp);
              } else if (o instanceof Date) {
                ps.setTimestamp(index, new Timestamp(((Date) o).getTime()));
              } else if (o instanceof String) {
                ps.setString(index, (String) o);
              } else {
                ps.setObject(index, o);
              }
              index++;
            }
          }
        }

        // Get result
        if (LOG.isDebugEnabled()) {
          LOG.debug("Getting system messages with query " + "\"" + sql.toString() + "\".");
        }

        try (ResultSet res = ps.executeQuery()) {
          while (res.next()) {
            String name = res.getString(getMessageColName());
            // Both flags go through BooleanPersistencyHelper, the same helper insert uses to write
            // them.
            boolean active = BooleanPersistencyHelper.getBoolean(res, getMessageColActive(), true);
            boolean systemAvailable = BooleanPersistencyHelper.getBoolean(res, getMessageColSystemAvailable(), true);

            Date validFrom = getDatetime(res, getMessageColValidFrom(), null);
            Date validTo = getDatetime(res, getMessageColValidTo(), null);
            // Without a configured location column, the location is null rather than read from the
            // row.
            String location = isBlank(getMessageColLocation()) ? null : res.getString(getMessageColLocation());

            // One extra translation query per message row, issued on the same connection while
            // this result set is still open.
            Map<String, String> translations = getTranslationsForMessage(name, conn);

            MaintenanceMessageBean message = new MaintenanceMessageBean(
                    name, systemAvailable, active, validFrom, validTo, location);
            message.setTranslations(translations);

            result.add(message);
          }
        }
      }
    } catch (SQLException e) {
      // Logged with the full query text and rethrown, so each caller decides how to wrap it.
      LOG.warn(LogTypes.DATABASE_ACCESS, "Exception getting system message using prepared query \""
              + sql.toString() + "\": " + e.getMessage(), e);
      throw e;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Fetching messages took " + (currentTimeMillis() - startTime)
          + " ms");
    }
    return result;
  }

  // Returns a map from language to text for one message name, filtered by the configured
  // translation clause; if two rows share a language, the later row read replaces the earlier one.
  @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
  private Map<String, String> getTranslationsForMessage(String messageRef,
      Connection conn) throws SQLException {
    Map<String, String> result = new HashMap<>();

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT * FROM ").append(getTranslationTable()).append(
        " WHERE ").append(getTranslationColMessageRef()).append(" = ? ");
    if (isNotBlank(translationAdditionalWhereClause)) {
      sql.append(" AND (").append(translationAdditionalWhereClause).append(
              ')');
    }
    try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
      stmt.setString(1, messageRef);
      try (ResultSet res = stmt.executeQuery()) {

        while (res.next()) {
          String lang = res.getString(getTranslationColLanguage());
          String message = res.getString(getTranslationColMessage());
          result.put(lang, message);
        }
      }
    }
    return result;
  }

  // Inserts one translation row on the caller's connection and never commits, so it takes part in
  // the caller's transaction.
  @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
  private void insertTranslation(String messageRef, String lang, String
      message, Connection conn) throws SQLException {
    StringBuilder sql = new StringBuilder(100);
    sql.append("INSERT INTO ").append(getTranslationTable()).append(" (").append(
        getTranslationColMessageRef()).append(", ").append(
        getTranslationColLanguage()).append(", ").append(
        getTranslationColMessage());

    List<DatabaseField> addlTnsls = additionalInsertDataTranslations;
    if (addlTnsls != null) {
      for (DatabaseField dbf : addlTnsls) {
        sql.append(',');
        sql.append(dbf.getColumn());
      }
    }

    // Exactly three placeholders (reference, language, text) are bound; any extra values follow
    // them as raw SQL text.
    sql.append(") VALUES (?, ?, ?");

    if (addlTnsls != null) {
      for (DatabaseField dbf : addlTnsls) {
        sql.append(',');
        sql.append(dbf.getValue());
      }
    }

    sql.append(')');

    try (PreparedStatement st = conn.prepareStatement(sql.toString())) {
      int pos = 0;
      pos++;
      st.setString(pos, messageRef);
      pos++;
      st.setString(pos, lang);
      pos++;
      st.setString(pos, message);

      st.executeUpdate();
    }
  }

  // Deletes the translation rows matching a message name and a language on the caller's
  // connection, inside its transaction and without committing.
  @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
  private void deleteTranslation(String messageRef, String lang, Connection conn) throws SQLException {
    //Create delete Statement for translation itself
    StringBuilder sql = new StringBuilder();
    sql.append("DELETE FROM ").append(getTranslationTable()).append(" WHERE ").append(
        getTranslationColMessageRef()).append(" = ? AND ").append(
        getTranslationColLanguage()).append(" = ?");

    //Additional where clause from configuration (if defined)
    if (translationAdditionalWhereClause != null) {
      // The configured translation clause is added in parentheses, as in the select.
      sql.append(" AND (").append(translationAdditionalWhereClause).append(')');
    }

    //Prepare statement
    try (PreparedStatement st = conn.prepareStatement(sql.toString())) {
      int pos = 0;

      //Bind various
      pos++;
      // Position 1 is the message name and position 2 the language, matching the order of the two
      // placeholders.
      st.setString(pos, messageRef);
      pos++;
      st.setString(pos, lang);

      //Execute
      st.executeUpdate();
    }
  }

  // Builds the WHERE part for message updates: one placeholder for the name, plus the configured
  // message filter in parentheses when set. Callers bind only the name.
  private String getMessagePreparedWherePart() {
    StringBuilder res = new StringBuilder(" WHERE ").append(getMessageColName()).append(" = ?");
    if (isNotBlank(messageAdditionalWhereClause)) {
      res.append(" AND (").append(messageAdditionalWhereClause).append(")");
    }
    return res.toString();
  }

  // Builds the WHERE part for translation updates with two placeholders, message name then
  // language, plus the configured translation filter when set.
  private String getTranslationPreparedWherePart() {
    StringBuilder res = new StringBuilder(" WHERE ").append(
        getTranslationColMessageRef()).append(" = ?").append(" AND ").append(
        getTranslationColLanguage()).append(" = ?");
    if (isNotBlank(translationAdditionalWhereClause)) {
      res.append(" AND (").append(translationAdditionalWhereClause).append(')');
    }
    return res.toString();
  }

  // Returns the configured SqlDataSource as a DataSource; every connection opened in this class
  // comes from here.
  private DataSource getDataSource() {
    return sqlDataSource;
  }

  private long getCacheTimeout() {
    return cacheTimeout;
  }

  private String getMessageTable() {
    return messageTable;
  }

  private String getMessageColName() {
    return messageColName;
  }

  private String getMessageColSystemAvailable() {
    return messageColSystemAvailable;
  }

  private String getMessageColActive() {
    return messageColActive;
  }

  private String getMessageColValidFrom() {
    return messageColValidFrom;
  }

  private String getMessageColValidTo() {
    return messageColValidTo;
  }

  private String getMessageColLocation() {
    return messageColLocation;
  }

  private String getMessageColVersionId() {
    return messageColVersionId;
  }

  private String getMessageColRecordInsertionDate() {
    return messageColRecordInsertionDate;
  }

  private String getMessageColRecordInsertionUser() {
    return messageColRecordInsertionUser;
  }

  private String getMessageColRecordModificationDate() {
    return messageColRecordModificationDate;
  }

  private String getMessageColRecordModificationUser() {
    return messageColRecordModificationUser;
  }

  private String getTranslationTable() {
    return translationTable;
  }

  private String getTranslationColMessageRef() {
    return translationColMessageRef;
  }

  private String getTranslationColLanguage() {
    return translationColLanguage;
  }

  private String getTranslationColMessage() {
    return translationColMessage;
  }

  private String getRecordModificationUser() {
    return recordModificationUser;
  }

  // One WHERE fragment for the shared query builder, optionally paired with the single value bound
  // to its placeholder. A null value means the fragment has no placeholder and nothing is bound
  // for it.
  private static class PreparedConstraint {

    private final String preparedWhereClause;
    private final Object valueToBind;

    /**
     * Used for fragments such as "column is null" that need no bound value.
     */
    public PreparedConstraint(String preparedWhereClause) {
      this(preparedWhereClause, null);
    }

    /**
     * The fragment must contain exactly one placeholder when a value is given, because the builder
     * advances the bind index once per non-null value.
     */
    public PreparedConstraint(String preparedWhereClause, Object valueToBind) {
      this.preparedWhereClause = preparedWhereClause;
      this.valueToBind = valueToBind;
    }

    public String getPreparedWhereClause() {
      return preparedWhereClause;
    }

    public Object getValueToBind() {
      return valueToBind;
    }
  }

}
