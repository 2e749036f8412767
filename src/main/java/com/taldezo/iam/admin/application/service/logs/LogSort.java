package com.taldezo.iam.admin.application.service.logs;

/**
 * Enumerates valid values for sorting log lines.
 */
public enum LogSort {
    /** log lines will be sorted on their timestamp */
    TIMESTAMP,
    /** log lines will be sorted on their message lines */
    MESSAGE,
    /** log lines will be sorted on their signature verification */
    SIGNATURE,
    /** log lines are not sorted at all (i.e. they are in the order they appear in the log file) */
    NONE;

    /**
     * Convert the specified String to a value of this enumerator.
     *
     * @param value the String to convert to the corresponding enumerator value.
     * @return the corresponding LogSort value for the specified String.
     */
    public static LogSort ofString(String value) {
        // Matching ignores case. Null or any other text yields NONE rather than an error, so an
        // unrecognised value turns sorting off.
        if ("timestamp".equalsIgnoreCase(value)) {
            return TIMESTAMP;
        }
        if ("message".equalsIgnoreCase(value)) {
            return MESSAGE;
        }
        if ("signature".equalsIgnoreCase(value)) {
            return SIGNATURE;
        }
        return NONE;
    }
}
