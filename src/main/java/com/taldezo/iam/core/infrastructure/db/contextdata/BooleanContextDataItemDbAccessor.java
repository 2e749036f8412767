/*
 * Stores a Boolean context data value in a database column and reads it back, delegating both
 * directions to `BooleanPersistencyHelper`.
 */
package com.taldezo.iam.core.infrastructure.db.contextdata;

import com.taldezo.iam.base.infrastructure.db.BooleanPersistencyHelper;

import jakarta.annotation.Nullable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class BooleanContextDataItemDbAccessor implements DatabaseAccessor<Boolean> {

    /**
     * Writes by parameter position, so `colName` plays no part here.
     */
    @Override
    public void setValueToStatement(PreparedStatement statement, int pos, Boolean value) throws SQLException {
        BooleanPersistencyHelper.setBoolean(statement, pos, value);
    }

    @Nullable
    @Override
    public Boolean readContextDataValue(ResultSet resultSet) throws SQLException {
        // The column is read by name, while writing uses the position the caller gives.
        return BooleanPersistencyHelper.getBoolean(resultSet, colName);
    }

    private String colName;
}
