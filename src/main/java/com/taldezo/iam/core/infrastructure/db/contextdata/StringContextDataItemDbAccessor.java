/*
 * Writes a String context data value unchanged to a statement parameter and reads a column back
 * trimmed, with blank content read as null.
 */
package com.taldezo.iam.core.infrastructure.db.contextdata;

import jakarta.annotation.Nullable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class StringContextDataItemDbAccessor implements DatabaseAccessor<String> {

    @Override
    public void setValueToStatement(PreparedStatement statement, int pos, String value) throws SQLException {
        // The value is not trimmed on write, so " a " is stored as is but reads back as "a".
        statement.setString(pos, value);
    }

    @Nullable
    @Override
    public String readContextDataValue(ResultSet resultSet) throws SQLException {
        // `trimToNull` maps "  " to null and " a " to "a", so a blank stored value counts as equal
        // to a null in-memory value in `isUpdateNecessary`.
        return StringUtils.trimToNull(resultSet.getString(colName));
    }

    private String colName;
}
