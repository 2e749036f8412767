/*
 * Maps integer context values between JDBC and Java, binding at a caller-given parameter index and
 * reading from the column fixed at construction, with SQL NULL read back as null.
 */
package com.taldezo.iam.core.infrastructure.db.contextdata;

import jakarta.annotation.Nullable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Integer context data in the column named colName. Writes use the position given by the caller.
 */
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class IntegerContextDataItemDbAccessor implements DatabaseAccessor<Integer> {

    @Override
    public void setValueToStatement(PreparedStatement statement, int pos, Integer value) throws SQLException {
        // The value is unboxed for setInt, so it must be non-null.
        statement.setInt(pos, value);
    }

    @Nullable
    @Override
    public Integer readContextDataValue(ResultSet resultSet) throws SQLException {
        int value = resultSet.getInt(colName);
        // getInt returns 0 for SQL NULL, so wasNull separates a stored 0 from NULL.
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Used only by reads; writes ignore it.
     */
    private String colName;
}
