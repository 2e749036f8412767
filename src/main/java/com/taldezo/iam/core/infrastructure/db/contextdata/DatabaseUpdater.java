package com.taldezo.iam.core.infrastructure.db.contextdata;

import jakarta.annotation.Nullable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Defines methods to set persistent values in a DB statement.
 * @param <C> ContextDataType of the field
 */
public interface DatabaseUpdater<C> {

    /**
     * Sets the field / property value to <code>value</code>.
     * @param statement to set the values to.
     * @param pos to set the value at
     * @param value Datatype is C
     */
    void setValueToStatement(PreparedStatement statement, int pos, C value) throws SQLException;

    /**
     * Determines if the value on the db has to be updated, i.e. if the two passed values differ.
     * @param dbValue value on the db.
     * @param memoryValue value in the memory model.
     * @return <code>true</code> if the values are not equal.
     */
    default boolean isUpdateNecessary(@Nullable C dbValue, @Nullable C memoryValue) {
        // Null-safe: null vs null needs no update, null vs "x" does, and "x" vs "x" does not.
        return !Objects.equals(dbValue, memoryValue);
    }
}
