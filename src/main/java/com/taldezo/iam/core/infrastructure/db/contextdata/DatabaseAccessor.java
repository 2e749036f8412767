package com.taldezo.iam.core.infrastructure.db.contextdata;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Defines methods to read and update persistent values in their DB repesentation.
 * @param <C> ContextDataType of the field
 */
public interface DatabaseAccessor<C> extends DatabaseUpdater<C> {

    /**
     * Extracts the field / property value of a contextdata object from the database.
     * @param resultSet to read from.
     * @return the value from the database. Datatype of C
     */
    @Nullable
    C readContextDataValue(ResultSet resultSet) throws SQLException;
}
