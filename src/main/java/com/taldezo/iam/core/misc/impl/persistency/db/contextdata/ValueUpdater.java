package com.taldezo.iam.core.misc.impl.persistency.db.contextdata;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseAccessor;
import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseUpdater;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Used to create and execute UPDATE statements with a single varying parameter.
 */
public final class ValueUpdater {

    private static final ELogger LOG = ELoggerFactory.getLogger(ValueUpdater.class);
    /**
     * FastDateFormat is thread-safe, so one shared instance serves all updaters; output is 14
     * digits with no separators, in the JVM default time zone.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private final Connection dbConnection;
    private final String dbTableName;
    private final String dbColumnName;
    private final String wherePart;
    private final Object memoryValue;
    private final String logMessagePrefix;
    private final boolean maskValue;
    private final String[] args;
    private final Object dbValue;
    private final DatabaseUpdater<Object> dbUpdater;


    /**
     * Create value updater that determines types heuristically.
     *
     * @param dbConnection
     *            the active sql connection
     * @param dbTableName
     *            the name of the table
     * @param dbColumnName
     *            the name of the column
     * @param wherePart
     *            the where part of the sql statement, beginning with "WHERE"
     * @param dbValue
     *            the original value fetched from the database before putting it in the context data.
     * @param memoryValue
     *            the possibly modified (but not yet updated in the db) value in the context data
     * @param logMessagePrefix
     *            a generic prefix to use for log messages
     * @param storeByteArrayAsString
     *            flag whether byte[] is to be stored as string
     * @param maskValue
     *            whether the value has to be hidden in log messages.
     * @param args
     *            any possible args to the where part of the statement (starting at $2 of the statement)
     */
    public ValueUpdater(Connection dbConnection, String dbTableName, String dbColumnName, String wherePart,
            Object dbValue, Object memoryValue, String logMessagePrefix, boolean storeByteArrayAsString,
            boolean maskValue, String... args) {

        this.dbConnection = dbConnection;
        this.dbTableName = dbTableName;
        this.dbColumnName = dbColumnName;

        this.wherePart = StringUtils.trimToEmpty(wherePart);
        // The where part is trimmed before a case-insensitive prefix check, so a null or blank
        // value fails here instead of producing broken SQL later.
        Validate.isTrue(Strings.CI.startsWith(this.wherePart, "WHERE"), "where part does not begin with \"WHERE\".");
        this.memoryValue = memoryValue;
        this.logMessagePrefix = logMessagePrefix;
        this.maskValue = maskValue;
        // The array is copied, so later changes to the caller's array do not alter the bound
        // arguments; a null array throws here.
        this.args = Arrays.copyOf(args, args.length);

        // The type is chosen from both values and the flag, and dbValue is canonicalized with that
        // same type, so isUpdateNecessary compares the two in the same form.
        final HeuristicJavaTypes heuristicType = HeuristicJavaTypes.determineType(dbValue, memoryValue,
                storeByteArrayAsString);
        this.dbValue = heuristicType.canonicalizeDataValue(dbValue);
        this.dbUpdater = heuristicType;
    }

    /**
     * Create value updater for known types.
     *
     * @param dbConnection
     *            the active sql connection
     * @param dbTableName
     *            the name of the table
     * @param dbColumnName
     *            the column name
     * @param wherePart
     *            the where part of the sql statement, beginning with "WHERE"
     * @param typedDatabaseAccessor
     *            the {@code DatabaseUpdater} to be used for accessing the value
     * @param dbValue
     *            the original value fetched from the database before putting it in the context data.
     * @param memoryValue
     *            the possibly modified (but not yet updated in the db) value in the context data
     * @param logMessagePrefix
     *            a generic prefix to use for log messages
     * @param wherePartArgument
     *            an optional argument for the where part (belonging to $2 of the statement)
     */
    public ValueUpdater(Connection dbConnection, String dbTableName, String dbColumnName, String wherePart,
            DatabaseAccessor<Object> typedDatabaseAccessor, Object dbValue, Object memoryValue,
            String logMessagePrefix, String wherePartArgument) {

        this.dbConnection = dbConnection;
        this.dbTableName = dbTableName;
        this.dbColumnName = dbColumnName;

        this.wherePart = StringUtils.trimToEmpty(wherePart);
        Validate.isTrue(Strings.CI.startsWith(this.wherePart, "WHERE"), "where part does not begin with \"WHERE\".");
        this.memoryValue = memoryValue;
        this.logMessagePrefix = logMessagePrefix;
        // This constructor never masks, so log messages always show the value through toString.
        this.maskValue = false;
        // This always holds exactly one element, even when wherePartArgument is null, so the
        // statement always gets a parameter after the value.
        this.args = new String[] { wherePartArgument };

        this.dbValue = dbValue;
        this.dbUpdater = typedDatabaseAccessor;
    }

    /**
     * Update in the database the value for this column.
     *
     * @return whether any db operation took place
     * @throws PersisterException
     *             if anything goes wrong during comparison or persistency operation
     */
    public boolean updateValue() throws PersisterException {
        // A blank column means there is nothing to write, so this reports that no operation took
        // place.
        if (StringUtils.isBlank(dbColumnName)) {
            return false;
        }

        // When both values are null, nothing is persisted and isUpdateNecessary is never called.
        if (dbValue == null && memoryValue == null) {
            // no value to persist
            return false;
        }
        final boolean doUpdate = dbUpdater.isUpdateNecessary(dbValue, memoryValue);
        if (doUpdate) {
            doUpdateImpl();
        }
        return doUpdate;
    }

    @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private void doUpdateImpl() throws PersisterException {

        final String preparedUpdateSQL = createUpdateQuery();
        // The statement is closed on every path, and SQLExceptions from prepare, bind or execute
        // all become PersisterExceptions. The debug message is built only when debug is enabled.
        try (PreparedStatement st = dbConnection.prepareStatement(preparedUpdateSQL)) {
            bindParameterOfPreparedStatement(st);
            if (LOG.isDebugEnabled()) {
                LOG.debug(createLogMessage());
            }
            st.executeUpdate();
        } catch (SQLException e) {
            LOG.debug("Error: " + createLogMessage() + ": " + e.getMessage(), e);
            // The caller's exception carries only the prefix and driver message, while the debug
            // log line above may include the unmasked value.
            throw new PersisterException("Error: " + logMessagePrefix + " " + e.getMessage(), e);
        }
    }

    private void bindParameterOfPreparedStatement(PreparedStatement st) throws SQLException {

        // The update value must be bound before the where arguments, because the returned count
        // shifts their indices.
        int usedParam = bindUpdateParameter(st);
        bindOtherParameters(st, usedParam);
    }

    private int bindUpdateParameter(PreparedStatement st) throws SQLException {

        // With a null value, createUpdateQuery writes a literal NULL and has no placeholder, so no
        // index is used.
        if (memoryValue == null) {
            // null value -> set to SQL-null -> nothing to do here
            return 0;
        }

        try {
            dbUpdater.setValueToStatement(st, 1, memoryValue);
            return 1;
        } catch (ClassCastException e) {
            String message = "Context data type mismatch: Type in the context data is of type " + memoryValue
                    .getClass().getSimpleName() + " but the configured context data item for database column "
                    + LogUtil.quote(dbColumnName) + " has a different type: " + e.getMessage();
            LOG.warn(LogTypes.CONFIGURATION_ERROR, message);
            throw new SQLException(message);
        }
    }

    private void bindOtherParameters(PreparedStatement st, int usedParams) throws SQLException {

        // JDBC indices start at 1. With a bound value, args[0] goes to 2 and args[1] to 3; with
        // NULL, args[0] goes to 1.
        int offsetDueToZeroIndexAndUpdateParameter = 1 + usedParams;
        for (int i = 0; i < args.length; i++) {
            String value = args[i];
            st.setString(offsetDueToZeroIndexAndUpdateParameter + i, value);
        }
    }

    /**
     * Table and column names are concatenated, not bound. The placeholder appears only for a
     * non-null value, which must stay in step with bindUpdateParameter.
     */
    private String createUpdateQuery() {
        if (memoryValue == null) {
            return "UPDATE " + dbTableName + " SET " + dbColumnName + " = NULL " + wherePart;
        } else {
            return "UPDATE " + dbTableName + " SET " + dbColumnName + " = ? " + wherePart;
        }
    }

    @SuppressFBWarnings(value = "DB_DUPLICATE_SWITCH_CLAUSES")
    private String createLogMessage() {
        // This mirrors createUpdateQuery with the value inlined. Where-part placeholders stay as
        // written, and args are not shown.
        StringBuilder logMessage = new StringBuilder(logMessagePrefix);
        logMessage.append(" (SQL statement: \"UPDATE ");
        logMessage.append(dbTableName);
        logMessage.append(" SET ");
        logMessage.append(dbColumnName);
        logMessage.append(" = ");
        if (memoryValue == null) {
            logMessage.append("NULL");
        } else {
            if (dbUpdater instanceof HeuristicJavaTypes) {
                switch ((HeuristicJavaTypes) dbUpdater) {
                // Long, integer, boolean and date values are printed even when maskValue is set;
                // masking applies only to string, set, string-stored bytes and object values.
                case LONG:
                    logMessage.append(memoryValue);
                    break;
                case INTEGER:
                    logMessage.append(memoryValue);
                    break;
                case BOOLEAN:
                    // Booleans are shown as 1 or 0.
                    logMessage.append(((Boolean) memoryValue) ? '1' : '0');
                    break;
                case DATE:
                    logMessage.append(formatDate((Date) memoryValue));
                    break;
                case STRING:
                    if (maskValue) {
                        logMessage.append("[********]");
                    } else {
                        logMessage.append((String) memoryValue);
                    }
                    break;
                case SET:
                    if (maskValue) {
                        logMessage.append("[********]");
                    } else {
                        @SuppressWarnings("unchecked")
                        Set<String> value = (Set<String>) memoryValue;
                        logMessage.append(StringUtils.join(value, ","));
                    }
                    break;
                case BYTEARRAY:
                    // Raw binary is never printed, whatever maskValue says.
                    logMessage.append("[binary data]");
                    break;
                case BYTEARRAY_AS_STRING:
                    if (maskValue) {
                        logMessage.append("[********]");
                    } else {
                        // The bytes are decoded with the platform default charset, so the logged
                        // text can differ between hosts.
                        logMessage.append(new String((byte[]) memoryValue, Charset.defaultCharset()));
                    }
                    break;
                case OBJECT:
                    if (maskValue) {
                        logMessage.append("[********]");
                    } else {
                        logMessage.append(memoryValue.toString());
                    }
                    break;
                default:
                    // This is thrown from logging and is not an SQLException, so the catch in
                    // doUpdateImpl does not wrap it.
                    throw new IllegalArgumentException(
                            "Don't know how to handle type " + dbUpdater + " with memoryValue class: "
                                    + memoryValue.getClass().getName() + " for column " + dbColumnName);
                }
            } else {
                if (maskValue) {
                    logMessage.append("[********]");
                } else {
                    logMessage.append(memoryValue.toString());
                }
            }
        }
        logMessage.append(' ');
        logMessage.append(wherePart);
        logMessage.append('"');
        return logMessage.toString();
    }

    /**
     * Formats the given date for log output.
     *
     * @param date
     *            either a valid {@code Date} or <code>null</code>
     * @return the formatted date, or <code>null</code> if no date is given
     */
    private String formatDate(Date date) {
        // memoryValue is non-null in the DATE branch, so this path is reached only from other
        // callers.
        if (date == null) {
            return null;
        }
        return DATE_FORMAT.format(date);
    }
}
