package com.taldezo.iam.base.infrastructure.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Booleans are stored in integer columns as 1 and 0.
 */
public final class BooleanPersistencyHelper {

    // static util class
    private BooleanPersistencyHelper() {
        // Throwing keeps the class from being instantiated, even by reflection.
        throw new AssertionError();
    }

    /**
     * Mapping boolean to an integer value.
     * @param statement Statement to set the boolean
     * @param position Position of the parameter within the statement
     * @param value set true or false
     * @throws SQLException SQLException
     */
    public static void setBoolean(PreparedStatement statement, int position, boolean value) throws SQLException {
        statement.setInt(position, value ? 1 : 0);
    }

    /**
     * Mapping integer column to a boolean value.
     * @param resultSet null values are mapped to FALSE
     * @param columnIndex Index of the column within the result set
     * @return true or false
     * @throws SQLException SQLException
     */
    public static boolean getBoolean(ResultSet resultSet, int columnIndex) throws SQLException {
        // Any nonzero value reads as true, for example 2 or -1. SQL NULL comes back from getInt as
        // 0, so it reads as false.
        return resultSet.getInt(columnIndex) != 0;
    }

    /**
     * Mapping integer column to a boolean value.
     * @param resultSet null values are mapped to FALSE
     * @param columnName Name of the column
     * @return true or false
     * @throws SQLException SQLException
     */
    public static boolean getBoolean(ResultSet resultSet, String columnName) throws SQLException {
        return resultSet.getInt(columnName) != 0;
    }

    /**
     * Mapping integer column to a boolean value. Map to the default value in case that the value within the database
     * was NULL.
     * @param resultSet null values are mapped to the default value
     * @param columnName Name of the column
     * @param defaultValue useful if null values are possible
     * @return true or false, or if value is null the default value.
     * @throws SQLException SQLException
     */
    public static boolean getBoolean(ResultSet resultSet, String columnName, boolean defaultValue) throws SQLException {
        // wasNull reports on the last column read, so it has to follow this getInt directly,
        // before any other read on the same result set.
        boolean value = getBoolean(resultSet, columnName);
        if (resultSet.wasNull()) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Mapping integer column to a boolean value. Map to the default value in case that the value within the database
     * was NULL.
     * @param resultSet null values are mapped to the default value
     * @param columnNumber Index of the column within the result set
     * @param defaultValue useful if null values are possible
     * @return true or false, or if value is null the default value.
     * @throws SQLException SQLException
     */
    public static boolean getBoolean(ResultSet resultSet, int columnNumber, boolean defaultValue) throws SQLException {
        // The same order rule applies: read the column first, then check wasNull.
        boolean value = getBoolean(resultSet, columnNumber);
        if (resultSet.wasNull()) {
            return defaultValue;
        }
        return value;
    }
}
