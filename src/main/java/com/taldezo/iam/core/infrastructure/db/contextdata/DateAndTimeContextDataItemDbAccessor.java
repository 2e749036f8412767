/*
 * Persists a `java.util.Date` as an SQL timestamp and reads it back, converting both ways through
 * epoch milliseconds. A null column reads as null.
 */
package com.taldezo.iam.core.infrastructure.db.contextdata;

import jakarta.annotation.Nullable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class DateAndTimeContextDataItemDbAccessor implements DatabaseAccessor<Date> {

    @Override
    public void setValueToStatement(PreparedStatement statement, int pos, Date value) throws SQLException {
        // `value` must not be null, because `getTime` is called on it directly.
        statement.setTimestamp(pos, new Timestamp(value.getTime()));
    }

    @Nullable
    @Override
    public Date readContextDataValue(ResultSet resultSet) throws SQLException {
        // Maps the `Timestamp` to a plain `Date` carrying the same milliseconds, so callers and
        // the equality check in `isUpdateNecessary` compare plain `Date` values.
        return Optional.ofNullable(resultSet.getTimestamp(colName))
                .map(d -> new Date(d.getTime()))
                .orElse(null);
    }

    private String colName;
}
