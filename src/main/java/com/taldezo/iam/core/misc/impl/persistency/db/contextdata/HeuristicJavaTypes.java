/*
 * Describes how a context data value is written to and compared with a database column when its
 * Java type is guessed from the values seen. determineType tests the constants in declaration
 * order and returns the first whose isPreferred accepts the pair of database value and in-memory
 * value, with OBJECT as the fallback. The chosen constant then normalizes values through
 * canonicalizeDataValue and binds them to a PreparedStatement. Because the first match wins,
 * moving a constant changes which type is chosen for values that several constants accept.
 */
package com.taldezo.iam.core.misc.impl.persistency.db.contextdata;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;
import com.taldezo.iam.core.infrastructure.db.contextdata.DatabaseUpdater;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Java types that the heuristic detector supports
 */
public enum HeuristicJavaTypes implements DatabaseUpdater<Object> {

	/**
	 * Accepts numeric database values so that columns storing booleans as numbers still resolve
	 * here.
	 */
	BOOLEAN {
		@Override
		public Object canonicalizeDataValue(Object value) {
			// Any Number maps to TRUE when its int value is non-zero. For example, 2 gives TRUE
			// and 0 gives FALSE. Truncation applies first, so 0.5 becomes 0 and gives FALSE.
			if(value instanceof Number) {
				return ((Number) value).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
			}

			return value;
		}

		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			BooleanPersistencyHelper.setBoolean(statement, position, (Boolean) value);
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			// Because BOOLEAN comes first, a numeric database value with no memory value yet
			// resolves to BOOLEAN rather than INTEGER or LONG.
			return
					(dbValue == null || dbValue instanceof Boolean || dbValue instanceof Number) &&
							(memoryValue == null || memoryValue instanceof Boolean);
		}
	},

	DATE {
		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			// A java.util.Date is bound as a SQL Timestamp with the same millisecond value, so the
			// time of day is kept.
			statement.setTimestamp(position, new Timestamp(((Date) value).getTime()));
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			return (dbValue == null || dbValue instanceof Date) &&
					(memoryValue == null || memoryValue instanceof Date);
		}
	},

	INTEGER {
		@Override
		public Object canonicalizeDataValue(Object value) {
			// Narrows any Number to an int, so 3.9 becomes 3.
			if(value instanceof Number) {
				return ((Number) value).intValue();
			}

			return value;
		}

		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			// The value must already be an Integer, for example after canonicalizeDataValue.
			statement.setInt(position, (Integer) value);
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			// might be either of the desired type, or null (if not stored yet)
			// however, for databases that don't support booleans, this also matches booleans
			return
					(dbValue == null || dbValue instanceof Number) &&
							(memoryValue == null || memoryValue instanceof Integer);
		}
	},

	LONG {
		@Override
		public Object canonicalizeDataValue(Object value) {
			// Converts any Number to a long, so an Integer 7 becomes the Long 7.
			if(value instanceof Number) {
				return ((Number) value).longValue();
			}

			return value;
		}

		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			statement.setLong(position, (Long) value);
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			// might be either of the desired type, or null (if not stored yet)
			// however, for databases that don't support booleans, this also matches booleans
			return
					(dbValue == null || dbValue instanceof Number) &&
					(memoryValue == null || memoryValue instanceof Long);
		}
	},

	BYTEARRAY {
		@Override
		public boolean isUpdateNecessary(Object dbValue, Object memoryValue) {
			if(dbValue == null && memoryValue == null) {
				return false;
			}

			return (dbValue == null && memoryValue != null) ||
					!Arrays.equals((byte[]) dbValue, (byte[]) memoryValue);
		}

		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			statement.setBytes(position, (byte[]) value);
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			// The storeByteArrayAsString flag decides between this constant and
			// BYTEARRAY_AS_STRING, and only one of the two can match a given call.
			return !storeByteArrayAsString && (dbValue == null || dbValue instanceof byte[]) &&
					(memoryValue == null || memoryValue instanceof byte[]);
		}
	},

	BYTEARRAY_AS_STRING {
		@Override
		public boolean isUpdateNecessary(Object dbValue, Object memoryValue) {
			if(dbValue == null && memoryValue == null) {
				return false;
			}

			return (dbValue == null && memoryValue != null) ||
					!Arrays.equals((byte[]) dbValue, (byte[]) memoryValue);
		}

		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			// ISO-8859-1 maps each byte to one char, the charset the persisters read it back with.
			statement.setString(position, new String((byte[]) value, StandardCharsets.ISO_8859_1));
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			return storeByteArrayAsString && (dbValue == null || dbValue instanceof byte[]) &&
					(memoryValue == null || memoryValue instanceof byte[]);
		}
	},

	OBJECT {
		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			statement.setObject(position, value);
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			// Never matches, so OBJECT is reached only through the fallback in determineType.
			return false;
		}
	},

	SET {
		@Override
		public boolean isUpdateNecessary(Object dbValue, Object memoryValue) {
			// A set stored as text is compared with the comma-joined memory set. For example,
			// memory {"a","b"} joined as "a,b" equals the database value "a,b", so no update is
			// needed. When memory is null, an update is needed.
			if (dbValue instanceof String) {
				return memoryValue == null || !this.toSetString(memoryValue).equals(dbValue);
			} else {
				return !Objects.equals(dbValue, memoryValue);
			}
		}

		@SuppressWarnings("unchecked")
		private String toSetString(Object memoryValue) {
			// The join order follows the set's iteration order, so the text compared and written
			// depends on the Set implementation.
			return StringUtils.join((Set<String>) memoryValue, ",");
		}

		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			statement.setObject(position, this.toSetString(value));
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			// Because SET comes before STRING, a String database value with no memory value yet
			// resolves to SET.
			return (dbValue == null || dbValue instanceof Set || dbValue instanceof String) &&
					(memoryValue == null || memoryValue instanceof Set);
		}
	},

	STRING {
		@Override
		public void setValueToStatement(PreparedStatement statement, int position, Object value) throws SQLException {
			statement.setString(position, (String) value);
		}

		@Override
		protected boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
			// Reached only when both sides are String or null and no earlier constant matched.
			return (dbValue == null || dbValue instanceof String) &&
					(memoryValue == null || memoryValue instanceof String);
		}
	};

	/**
	 * Makes sure that the given value is stored in canonical form that represents the given Java type in memory
	 */
	public Object canonicalizeDataValue(Object value) {
		// Default for constants that keep values unchanged. BOOLEAN, INTEGER and LONG override it.
		return value;
	}

	public static HeuristicJavaTypes determineType(Object dbValue, Object memoryValue, boolean storeByteArrayAsString) {
		// This returns the same result the loop would give, since BOOLEAN accepts two nulls.
		if (dbValue == null && memoryValue == null) {
			return BOOLEAN;
		}

		// values() follows declaration order. For example, database Long 5 with memory Integer 5
		// fails BOOLEAN and DATE, then matches INTEGER.
		for (HeuristicJavaTypes type : values()) {
			if (type.isPreferred(dbValue, memoryValue, storeByteArrayAsString)) {
				return type;
			}
		}

		// Reached when no constant accepts the pair, for example a Double in memory.
		return OBJECT;
	}

	/**
	 * Returns true if this type fits the given database and memory values
	 */
	protected abstract boolean isPreferred(Object dbValue, Object memoryValue, boolean storeByteArrayAsString);
}
