/*
 * Builds the two user count warnings, each storing the licensed and current counts under fixed
 * argument keys so callers can read the numbers without parsing the text.
 */
package com.taldezo.iam.license.domain.model.verification.warnings;

import java.util.Map;

/**
 * The number of users that count for the license exceeds (severity HIGH) or nearly reaches
 * (severity MEDIUM) the licensed number of users.
 */
public class UserCountWarning extends LicenseWarning {

    public static final String USER_COUNT_EXCEEDED = "USER_COUNT_EXCEEDED";
    public static final String USER_COUNT_NEARLY_REACHED = "USER_COUNT_NEARLY_REACHED";

    private static final String ARG_LICENSED_USERS = "licensedUsers";
    private static final String ARG_CURRENT_USERS = "currentUsers";

    /**
     * Private, so that id and severity always come in the pairs the two factories choose.
     */
    private UserCountWarning(String id, Severity severity, String text, int licensedUsers, int currentUsers) {
        super(id, severity, text, Map.of(ARG_LICENSED_USERS, licensedUsers, ARG_CURRENT_USERS, currentUsers));
    }

    /**
     * For 100 licensed and 120 current users this gives USER_COUNT_EXCEEDED with severity HIGH and
     * the arguments licensedUsers=100 and currentUsers=120.
     */
    public static UserCountWarning exceeded(int licensedUsers, int currentUsers) {
        return new UserCountWarning(USER_COUNT_EXCEEDED, Severity.HIGH,
            "The number of users (" + currentUsers + ") exceeds the licensed number of users (" + licensedUsers + ").",
            licensedUsers, currentUsers);
    }

    /**
     * SystemLicenseVerifier uses this when the count is at least 90 percent of the limit without
     * going over it, for example 95 of 100.
     */
    public static UserCountWarning nearlyReached(int licensedUsers, int currentUsers) {
        return new UserCountWarning(USER_COUNT_NEARLY_REACHED, Severity.MEDIUM,
            "The number of users (" + currentUsers + ") nearly reaches the licensed number of users (" + licensedUsers
                + ").", licensedUsers, currentUsers);
    }
}
