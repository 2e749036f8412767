/*
 * Persists a `LocalDate` in one of two forms, chosen by whether a formatter is present: as a
 * formatted string column, or as an SQL DATE. Reading follows the same choice. A stored string
 * that cannot be parsed is logged and read as null instead of failing the read.
 */
package com.taldezo.iam.core.infrastructure.db.contextdata;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.annotation.Nullable;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class DateContextDataItemDbAccessor implements DatabaseAccessor<LocalDate> {

    @Override
    public void setValueToStatement(PreparedStatement statement, int pos, LocalDate value) throws SQLException {
        // With a formatter the date goes into a character column, so the formatter used for
        // writing must match the one used for reading.
        if (dateFormatter.isPresent()) {
            String stringValue = value.format(dateFormatter.get());
            statement.setString(pos, stringValue);
        } else {
            // `Calendar.getInstance()` supplies the default time zone and locale for the driver's
            // date conversion. Reading uses the same calendar to stay symmetric.
            statement.setDate(pos, Date.valueOf(value), Calendar.getInstance());
        }
    }

    @Nullable
    @Override
    public LocalDate readContextDataValue(ResultSet resultSet) throws SQLException {
        if (dateFormatter.isPresent()) {
            // `trimToNull` turns empty or whitespace-only strings into null, so they read as an
            // absent date instead of a parse failure.
            String stringOnDb = StringUtils.trimToNull(resultSet.getString(colName));
            try {
                return Optional.ofNullable(stringOnDb)
                        .map(value -> LocalDate.parse(value, dateFormatter.get()))
                        .orElse(null);
            } catch (DateTimeParseException e) {
                // The warning leaves out the offending value, which appears quoted only in the
                // debug message below.
                LOG.warn(LogTypes.CONFIGURATION_ERROR, "Cannot parse date string as a LocalDate; ignoring value.");
                LOG.debug("Cannot parse date string " + LogUtil.quote(stringOnDb) + " as a LocalDate; ignoring value.");
                return null;
            }
        }
        // Reached only when no formatter is configured. A null column maps to null.
        return Optional.ofNullable(resultSet.getDate(colName, Calendar.getInstance()))
                .map(Date::toLocalDate)
                .orElse(null);
    }

    private static final ELogger LOG = ELoggerFactory.getLogger(DateContextDataItemDbAccessor.class);
    private String colName;
    /**
     * `Optional.empty()` selects native DATE storage. The field itself must not be null, since
     * `isPresent` is called on it.
     */
    private Optional<DateTimeFormatter> dateFormatter;
}
