/*
 * Converts between doubles and their string form for storage. Blank or unparsable text becomes an
 * empty OptionalDouble, and a warning is logged when the text fails to parse.
 */
package com.taldezo.iam.base.infrastructure.db;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

import jakarta.annotation.Nullable;

import java.util.OptionalDouble;

import org.apache.commons.lang3.StringUtils;

public final class DbDoubleConverter {

    private static final ELogger LOG = ELoggerFactory.getLogger(DbDoubleConverter.class);

    // static util class
    private DbDoubleConverter() {
        throw new AssertionError();
    }

    public static OptionalDouble parseDouble(@Nullable String d) {
        // Null, empty and whitespace-only input all yield empty without attempting a parse.
        if (StringUtils.isBlank(d)) {
            return OptionalDouble.empty();
        }
        try {
            return OptionalDouble.of(Double.parseDouble(d));
        } catch (NumberFormatException e) {
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Unable to parse double; ignoring: " + e.getMessage());
            return OptionalDouble.empty();
        }
    }

    /**
     * Double.toString gives, for example, "1.5" for 1.5, which parseDouble reads back to the same
     * value.
     */
    public static String toString(double d) {
        return Double.toString(d);
    }
}
