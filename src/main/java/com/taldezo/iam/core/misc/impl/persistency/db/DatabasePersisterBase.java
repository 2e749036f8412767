package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemConfig;
import com.taldezo.iam.core.application.configuration.contextdata.TypedContextDataItemConfig;
import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseAccessor;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.LegacyContextDataItem;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.ValueUpdater;
import com.taldezo.iam.database.infrastructure.DatabaseEscaping;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

/**
 * Common base for persisters that work with a database.
 */
@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
public abstract class DatabasePersisterBase {

	static final String TABLE_AND_COLUMNS = "Table and Columns";
	static final String DATA_SELECTION_AND_DEFAULTS = "Data Selection and Defaults";
	static final String CONTEXT_DATA = "Context Data";
	static final String QUERY_OPTIMIZATION = "Query Optimization";

	static final String OPTIMIZED_ONLY_NOTE = "<p><em>This property only has an effect " +
											  "if used in connection with a \"Database User Store\"." + "</em></p>";

	private static final ELogger LOG = ELoggerFactory.getLogger(DatabasePersisterBase.class);

	/**
	 * The same separator is used for encoding and decoding string sets. Changing it affects values
	 * already stored.
	 */
	public static final String SET_SEPARATOR = ",";

	/**
	 * One DatabaseEscaping per DatabaseType is shared by all persisters. Entries are built on
	 * first use and never evicted.
	 */
	private static final LoadingCache<DatabaseType, DatabaseEscaping> ESCAPING_CACHE = CacheBuilder.newBuilder()
			.build(CacheLoader.from(dbType -> new DatabaseEscaping(dbType)));

	/**
	 * Returns the database in use.
	 */
	protected abstract DatabaseType getDbType();

	/**
	 * Responsible for taking an input username and "resolving it" to an actual username using a
	 * custom SQL query.
	 * 
	 * @param conn             the JDBC connection to execute the custom SQL query on
	 * @param requestedUsername the username to login, which should be resolved to an actual username
	 * @return the actual username resolved
	 * @throws NotUniqueException if multiple result rows are returned as a result of resolving the
	 *             username
	 * @throws NotFoundException if zero result rows are returned as a result of resolving the
	 *             username
	 * @throws PersisterException any other technical issue during executing the SQL query
	 */
	protected String lookupUsernameByCustomQuery(Connection conn, String requestedUsername, String resolveQuery)
			throws NotUniqueException, NotFoundException, PersisterException {
		Objects.requireNonNull(conn, "conn must not be null");
		Objects.requireNonNull(requestedUsername, "username must not be null");
		// A blank query disables resolving, and the requested name is returned unchanged without
		// touching the database.
		if (StringUtils.isBlank(resolveQuery)) {
			return requestedUsername;
		}
		// The query must take the username as its first and only bound parameter. The resolved
		// name is read from column 1 of the single expected row.
		try (var ps = conn.prepareStatement(resolveQuery)) {
			ps.setString(1, requestedUsername);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new NotFoundException("Empty result when resolving username \"" + requestedUsername
							+ "\". (Executed query was: \"" + resolveQuery + "\" with value \""
							+ requestedUsername + "\")");
				}
				String result = rs.getString(1);
				// Only the existence of a second row is checked, so no further rows are read.
				if (rs.next()) {
					throw new NotUniqueException(
							"More than one row returned when resolving username \"" + requestedUsername
									+ "\"");
				}
				return result;
			}
		} catch (SQLException e) {
			throw new PersisterException("Error resolving username for username \"" + requestedUsername
					+ "\" using query \"" + resolveQuery + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns an array of bytes from the given blob or object.
	 * 
	 * @param objectWithBinaryData byte array or <code>java.sql.Blob</code> instance,
	 *            or <code>null</code>
	 * @param defaultValue default value
	 * @return the byte array, or the default value if the argument is <code>null</code>
	 * @throws SQLException if dealing with a <code>java.sql.Blob</code> and accessing it fails
	 */
	protected byte[] getByteArray(Object objectWithBinaryData, byte[] defaultValue) throws SQLException {
		if (objectWithBinaryData != null) {
			if (objectWithBinaryData instanceof Blob) {
				Blob blob = (Blob) objectWithBinaryData;
				// JDBC Blob positions start at 1, so this reads the whole blob.
				return blob.getBytes(1, (int) blob.length());
			} else {
				// Any non-null value that is neither a Blob nor a byte[] fails here with
				// ClassCastException.
				return (byte[]) objectWithBinaryData;
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the date from the given column in the <code>ResultSet</code>, or <code>defaultValue</code> if
	 * it is <code>null</code>.
	 *
	 * @param rs           the result set to operate on
	 * @param colName      the name of the database column to retrieve the date-time value from
	 * @param defaultValue the date time to return if database returns a null value
	 * @return the date-time from the database, or <code>defaultValue</code> if null
	 * @throws SQLException if accessing the <code>ResultSet</code> fails
	 */
	@Nullable
	protected Date getDatetime(ResultSet rs, String colName, @Nullable Date defaultValue) throws SQLException {
		// Unlike the default value, the result set and column name must be non-null.
		Objects.requireNonNull(rs, "result set null");
		Objects.requireNonNull(colName, "column name null");
		Timestamp ts = rs.getTimestamp(colName);
		if (ts != null) {
			// The result keeps millisecond precision. Sub-millisecond nanos of the Timestamp are
			// dropped.
			return new Date(ts.getTime());
		}
		return defaultValue;
	}

	/**
	 * Reads an {@link Instant} from a nanosecond-since-epoch column. Returns {@code null} if
	 * the column value is {@code NULL}.
	 *
	 * @param rs the {@link ResultSet} to read from
	 * @param colName the name of the column holding the nanosecond value
	 * @return the corresponding {@link Instant}, or {@code null} for a {@code NULL} value
	 * @throws SQLException if accessing the {@link ResultSet} fails
	 */
	@Nullable
	protected Instant getInstantFromNanos(ResultSet rs, String colName) throws SQLException {
		// The column holds nanoseconds since the epoch, not milliseconds. DbInstantConverter does
		// the scaling both ways.
		long value = rs.getLong(colName);
		// getLong returns 0 for SQL NULL, so wasNull is the only way to tell NULL apart from an
		// instant exactly at the epoch.
		if (rs.wasNull()) {
			return null;
		}
		return DbInstantConverter.toInstant(value);
	}

	/**
	 * Sets an {@link Instant} as nanoseconds since Unix epoch in a database column.
	 * If the instant is {@code null}, a SQL {@code NULL} value is set.
	 *
	 * @param stmt the {@link PreparedStatement}
	 * @param idx the parameter index to set
	 * @param instant the instant to write (may be {@code null})
	 * @throws SQLException if setting the value fails
	 */
	protected void setNanosFromInstant(PreparedStatement stmt, int idx, @Nullable Instant instant)
			throws SQLException {
		if (instant == null) {
			// NULL is bound as BIGINT to match the nanosecond column written in the other branch.
			stmt.setNull(idx, Types.BIGINT);
		} else {
			stmt.setLong(idx, DbInstantConverter.toNanoSecondsSinceEpoch(instant));
		}
	}

	/**
	 * Returns a set of strings from the given column in the result set.
	 * 
	 * @param rs the database result set, with the cursor currently on the
	 *            row to read from
	 * @param colName the name of the database column to retrieve the value from
	 * @param defaultValue the value to return if database returns a null value
	 * @return the value from the database, or <code>defaultValue</code> if null
	 * @throws SQLException if accessing the ResultSet fails
	 */
	protected Set<String> getStringSet(ResultSet rs, String colName, Set<String> defaultValue) throws SQLException {
		Objects.requireNonNull(rs, "result set null");

		// A blank column name means no column is configured. The default is returned without
		// reading the result set.
		if (StringUtils.isBlank(colName)) {
			return defaultValue;
		}
		String str = rs.getString(colName);
		if (StringUtils.isBlank(str)) {
			return defaultValue;
		}

		// LinkedHashSet keeps column order and drops duplicates after trimming. StringUtils.split
		// skips empty tokens, so "a,,b" gives [a, b]. A whitespace-only token still adds "", so
		// "a, ,b" gives [a, "", b].
		Set<String> set = new LinkedHashSet<>();
		String[] tokens = StringUtils.split(str, SET_SEPARATOR);
		for (String tok : tokens) {
			set.add(tok.trim());
		}
		return set;
	}

	protected String encodeStringSet(Set<String> set) {
		if (set == null) {
			return null;
		}
		// Elements are joined without escaping. The result only reads back equal through
		// getStringSet if no element contains a comma or surrounding whitespace. An empty set
		// encodes to "", which getStringSet reads as the default value.
		return StringUtils.join(set, SET_SEPARATOR);
	}

	/**
	 * Returns a value set in user attribute mapping. Depending on the actual mapping type,
	 * the value retrieval might be based on legacy reader, or typed by
	 * {@link DatabaseAccessor}.
	 * 
	 * @param rs the database result
	 * @param mapping the mapping to use
	 * @return the value read
	 * @throws SQLException if accessing the ResultSet fails
	 */
	protected Object getValueFromResultSet(ResultSet rs, ContextDataItemConfig mapping) throws SQLException {
		if (mapping instanceof LegacyContextDataItem) {
			return getObjectFromResultSet(rs, mapping.getDatabaseColumnName());
		} else if (mapping instanceof TypedContextDataItemConfig) {
			TypedContextDataItemConfig typedMapping = (TypedContextDataItemConfig) mapping;
			return typedMapping.getDatabaseAccessor().readContextDataValue(rs);
		}
		// Only the two mapping kinds above are readable; any other ContextDataItemConfig throws.
		throw new IllegalStateException("Unsupported type: " + mapping.getClass().getName());
	}

	/**
	 * Returns an <code>Object</code> from the given column in the result set, unless it is null.
	 * Very much like {@link ResultSet#getObject(String)}, except for that Oracle only settings.
	 * 
	 * @param rs the database result set
	 * @param colName the name of the database column to retrieve the value from
	 * @return the value from the database, or null if null
	 * @throws SQLException if accessing the ResultSet fails
	 */
	protected Object getObjectFromResultSet(ResultSet rs, String colName) throws SQLException {
		// A null or empty column name throws before the result set is touched.
		Validate.notEmpty(colName, "database column name must not be empty");
		Object o = rs.getObject(colName);

		if (o == null) {
			return null;
		}

		// Oracle types are matched by class name before the Date check, so this class needs no
		// compile-time dependency on the Oracle driver.
		if (isOracleDateType(o)) {
			return oracleToJavaTimestamp(o);
		}

		if (o instanceof Date) {
			return o;
		} else if (o instanceof LocalDateTime) {
			return LocalDateHelper.toDate((LocalDateTime) o);
		} else if (o instanceof BigDecimal || o instanceof Double || o instanceof Float) {
			// All decimal kinds become Double, so BigDecimal values beyond double precision are
			// rounded.
			return ((Number) o).doubleValue();
		} else if (o instanceof Short || o instanceof Integer || o instanceof Byte) {
			// Short and Byte are widened so callers only ever see Integer for small integral
			// types.
			return ((Number) o).intValue();
		} else if (o instanceof Long || o instanceof BigInteger) {
			// BigInteger.longValue keeps only the low 64 bits.
			return ((Number) o).longValue();
		} else if (o instanceof Boolean) {
			return o;
		} else if (o instanceof byte[]) {
			return o;
		} else if (o instanceof String) {
			// Strings are trimmed, so blank-padded values come back without their padding.
			return ((String) o).trim();
		} else {
			// Any other driver type is returned as its toString form.
			return o.toString();
		}
	}

	/**
	 * Splits the supplied SQL query at parameter references delimited by
	 * <code><b>${</b></code> and <code><b>}</b></code>.
	 * 
	 * @param text the text with reference tokens
	 * @return array with all text pieces delimited by (but not containing) the dollar-curly brackets
	 *         combinations
	 * @throws ParseException if there's no matching closing curly bracket
	 */
	protected String[] parseSqlQueryWithReferences(String text) throws ParseException {
		final String beginReferenceToken = "${";
		final char endReferenceToken = '}';
		final int endReferenceTokenLength = 1;

		List<String> result = new ArrayList<>();
		int pos = 0;
		int tokenPos = text.indexOf(beginReferenceToken, pos);

		// The result alternates literal text and reference names. Even indexes are text and odd
		// indexes are names, so the length is always odd. For example "a${x}b" gives ["a", "x",
		// "b"], "${x}" gives ["", "x", ""], and text without "${" gives [text].
		while (tokenPos > -1) {
			assert tokenPos >= pos;
			result.add(text.substring(pos, tokenPos));
			pos = tokenPos + beginReferenceToken.length();

			// find the closing curly bracket of the reference
			tokenPos = text.indexOf(endReferenceToken, pos);
			if (tokenPos == -1) {
				// The message position points just after the unmatched "${". The exception's error
				// offset is always the last index of the text.
				throw new ParseException(
						"no matching \"}\" found for \"${\" found at position " + pos, text.length() - 1);
			}
			assert tokenPos >= pos;
			result.add(text.substring(pos, tokenPos));
			pos = tokenPos + endReferenceTokenLength;
			tokenPos = text.indexOf(beginReferenceToken, pos);
		}

		// add remaining
		result.add(text.substring(pos));

		return result.toArray(String[]::new);
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateIntValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			Integer dbValue,
			Integer memoryValue,
			final String logMessagePrefix,
			final String... args) throws PersisterException {
		// The two boolean arguments are isStringTypeBinary and maskValue, in the order
		// updateBinaryValue uses. Both stay false for this and the other numeric, boolean and date
		// updaters.
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, dbValue, memoryValue,
				logMessagePrefix, false, false, args).updateValue();
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateLongValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			Long dbValue,
			Long memoryValue,
			final String logMessagePrefix,
			final String... args) throws PersisterException {
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, dbValue, memoryValue,
				logMessagePrefix, false, false, args).updateValue();
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateBooleanValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			Boolean dbValue,
			Boolean memoryValue,
			final String logMessagePrefix,
			final String... args) throws PersisterException {
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, dbValue, memoryValue,
				logMessagePrefix, false, false, args).updateValue();
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateDatetimeValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			Date dbValue,
			Date memoryValue,
			final String logMessagePrefix,
			final String... args) throws PersisterException {
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, dbValue, memoryValue,
				logMessagePrefix, false, false, args).updateValue();
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateStringValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			String dbValue,
			String memoryValue,
			final String logMessagePrefix,
			final boolean maskValue,
			final String... args) throws PersisterException {
		// Only maskValue is passed through; isStringTypeBinary is always false for strings.
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, dbValue, memoryValue,
				logMessagePrefix, false, maskValue, args).updateValue();
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateStringSetValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			Set<String> dbValue,
			Set<String> memoryValue,
			final String logMessagePrefix,
			final boolean maskValue,
			final String... args) throws PersisterException {
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, dbValue, memoryValue,
				logMessagePrefix, false, maskValue, args).updateValue();
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateBinaryValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			byte[] dbValue,
			byte[] memoryValue,
			final String logMessagePrefix,
			final boolean isStringTypeBinary,
			final boolean maskValue,
			final String... args) throws PersisterException {
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, dbValue, memoryValue,
				logMessagePrefix, isStringTypeBinary, maskValue, args).updateValue();
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateObjectValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			Object dbValue,
			Object memoryValue,
			final String logMessagePrefix,
			final boolean maskValue,
			final String... args) throws PersisterException {
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, dbValue, memoryValue,
				logMessagePrefix, false, maskValue, args).updateValue();
	}

	/**
	 * @see ValueUpdater#updateValue()
	 */
	protected boolean updateTypedValue(
			Connection dbConnection,
			String dbTableName,
			String dbColumnName,
			String wherePart,
			DatabaseAccessor<Object> typedDatabaseUpdater,
			Object dbValue,
			Object memoryValue,
			final String logMessagePrefix,
			final String wherePartArgument) throws PersisterException {
		// This constructor takes a single where argument instead of varargs and writes through the
		// given accessor.
		return new ValueUpdater(dbConnection, dbTableName, dbColumnName, wherePart, typedDatabaseUpdater, dbValue,
				memoryValue, logMessagePrefix, wherePartArgument).updateValue();
	}

	protected void appendWhereClause(StringBuilder buf, String whereClause) {
		if (StringUtils.isNotBlank(whereClause)) {
			// A leading "WHERE" in configured text is stripped so it is not duplicated by
			// appendAndOrWhere. "WHERE x=1" and "where x=1" both end up as "x=1".
			final StringBuilder whereClauseWithoutWereKeyword = normalizeWhereClause(whereClause);
			appendAndOrWhere(buf);
			// The parentheses keep an OR inside the clause from binding with earlier conditions.
			// "... WHERE a=1" plus "b=2 OR c=3" becomes "... WHERE a=1 AND (b=2 OR c=3)".
			buf.append('(').append(whereClauseWithoutWereKeyword).append(')');
		}
	}

	/**
	 * Appends " AND " if the statement already contains a " WHERE ", otherwise appends " WHERE ".
	 *
	 * @param res the statement built so far
	 */
	protected void appendAndOrWhere(final StringBuilder res) {
		// Detection is purely textual and case-insensitive. Any " WHERE " with surrounding spaces
		// anywhere in the buffer counts, including one inside a subquery.
		if (Strings.CI.contains(res.toString(), " WHERE ")) {
			res.append(" AND ");
		} else {
			res.append(" WHERE ");
		}
	}

	/**
	 * Removes leading "WHERE" keyword and white spaces.
	 *
	 * @param whereClause
	 * @return Normalized where clause
	 */
	private StringBuilder normalizeWhereClause(String whereClause) {
		// Trim whitespaces in front and back
		whereClause = whereClause.trim();

		// Remove leading "WHERE" keyword
		String withoutWere = Strings.CI.removeStart(whereClause, "WHERE");

		// Trim whitespaces in front and back
		return new StringBuilder(withoutWere.trim());
	}

	@Nullable
	protected Timestamp dateToSqlTimestamp(@Nullable final Date date) {
		// Null passes through as null so optional date columns can be bound directly.
		if (date == null) {
			return null;
		}
		return new Timestamp(date.getTime());
	}

	/**
	 * This uses wall-clock time, so startTime must itself come from System.currentTimeMillis.
	 */
	protected static long elapsedTimeInMsSince(final long startTime) {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Escapes a value to be used as part of an SQL statement where it is supposed to be
	 * compared to the value of a varchar column with a SQL <code>LIKE</code> statement.
	 * <p>
	 * Whenever a string is escaped it must be used with an appropriate SQL <code>ESCAPE</code> statement,
	 * the provided method {@link #addEscapeStatementIfNeeded(String, String)} can be used for
	 * that (which will add it if needed).
	 *
	 * @param unescaped string to be escaped
	 * @return string with escaped wildcard character or the original string when no escaping needed
	 */
	@Deprecated(since = "7.5")
	protected String escapeWildcards(String unescaped) {
		return escaping().escapeWildcards(unescaped);
	}

	/**
	 * Tells whether a string needs to be escaped. The check is based on the DB Type
	 * in use.
	 *
	 * @param unescaped string that might need escaping
	 * @return true, if the string needs escaping
	 */
	@Deprecated(since = "7.5")
	protected boolean needsWildcardEscaping(String unescaped) {
		return escaping().needsWildcardEscaping(unescaped);
	}

	/**
	 * Adds the escape character necessary for {@link #escapeWildcards(String)} to an SQL where statement
	 * but only if it needs adding, based on DB Type in use.
	 *
	 * @param matchClause the string that forms the match part of the SQL statement, without "escape" keyword
	 * @param value the value to match against, to be checked if needs escaping
	 * @return the match part of the SQL statement, with escape keyword added if needed
	 */
	@Deprecated(since = "7.5")
	protected String addEscapeStatementIfNeeded(String matchClause, String value) {
		return escaping().addEscapeStatementIfNeeded(matchClause, value);
	}

	/**
	 * Provides the cached <em>escaping instance</em> for the DB Type in use.
	 */
	protected DatabaseEscaping escaping() {
		// getDbType is asked on every call, so each call uses the escaping of the type currently
		// returned.
		return ESCAPING_CACHE.getUnchecked(getDbType());
	}

	/**
	 * Tells if this <code>Object</code> is a <code>TIMESTAMP</code> or <code>DATE</code> returned by an
	 * Oracle db driver.
	 * 
	 * @param o the object to check.
	 * @return true if, and only if, <code>o</code> is non-null and of the oracle
	 *         <code>TIMESTAMP</code> or <code>DATE</code> class.
	 */
	private static boolean isOracleDateType(Object o) {
		// This is an exact class-name match, so subclasses of these Oracle types are not
		// recognised.
		return o != null && (Strings.CS.equals(o.getClass().getName(), "oracle.sql.TIMESTAMP")
				|| Strings.CS.equals(o.getClass().getName(), "oracle.sql.DATE"));
	}

	/**
	 * Returns a {@link Timestamp} for the given <code>Object</code> returned by an
	 * Oracle driver.
	 * 
	 * @param o the Oracle timestamp to transform into a <code>java.sql.Timestamp</code>.
	 * @return the relative <code>java.sql.Timestamp</code>.
	 * @throws IllegalStateException if the <code>timestampValue()</code> method cannot be found or
	 *             called on <code>o</code>.
	 */
	private static Object oracleToJavaTimestamp(Object o) {
		final Class<?> clazz = o.getClass();
		// The timestampValue method is found and called by reflection for the same reason. Any
		// lookup or call failure is logged and then ends in IllegalStateException.
		return findTimestampMethod(clazz)
				.flatMap(m -> callTimestampMethod(o, clazz, m))
				.orElseThrow(() -> new IllegalStateException(
						"method for the timestampvalue not found on [" + clazz.getName() + "]!"));
	}

	private static Optional<Object> callTimestampMethod(final Object o, final Class<?> clazz, final Method m) {
		try {
			return Optional.of(m.invoke(o));
		} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			logTimeStampProblem(clazz, e);
		}
		return Optional.empty();
	}

	private static void logTimeStampProblem(final Class<?> clazz, final Exception e) {
		LOG.error(LogTypes.DATABASE_ACCESS, "could not convert Oracle object [" + clazz.getName()
				+ "] to java.sql.Timestamp using timestampvalue()", e);
	}

	private static Optional<Method> findTimestampMethod(final Class<?> clazz) {
		try {
			return Optional.of(clazz.getMethod("timestampValue"));
		} catch (NoSuchMethodException | SecurityException e) {
			logTimeStampProblem(clazz, e);
		}
		return Optional.empty();
	}

}
