/*
 * Defines fixed log types for authentication events, each built once during class initialization
 * by the SAT factory from LogTypeFactories, which pairs a numeric id with a short message text.
 * Callers only read these static constants, and the class cannot be instantiated.
 */
package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.core.misc.tanserver.LogTypeFactories;

public final class LogTypes {

    /**
     * The ten constants use distinct ids running consecutively from 10 to 19.
     */
    public static final ELogType LOGIN_SUCCESSFUL_SAT = LogTypeFactories.SAT_FACTORY.create(10L, "Authentication successful.");
    public static final ELogType USER_LOCKED_SAT = LogTypeFactories.SAT_FACTORY.create(11L, "User locked.");
    public static final ELogType USER_INVALID_SAT = LogTypeFactories.SAT_FACTORY.create(12L, "User invalid.");
    public static final ELogType PASSWORD_CHANGE_REQUIRED_SAT = LogTypeFactories.SAT_FACTORY.create(13L, "Password change required.");
    public static final ELogType AUTHENTICATION_FAILED_SAT = LogTypeFactories.SAT_FACTORY.create(14L, "Authentication failed.");
    public static final ELogType URL_DISALLOWED_SAT = LogTypeFactories.SAT_FACTORY.create(15L, "URL not allowed.");
    public static final ELogType CHECK_CREDENTIAL_SAT = LogTypeFactories.SAT_FACTORY.create(16L, "Check user credential.");
    public static final ELogType LOCKING_USER_SAT = LogTypeFactories.SAT_FACTORY.create(17L, "Locking user.");
    public static final ELogType PASSWORD_REQUIRED_SAT = LogTypeFactories.SAT_FACTORY.create(18L, "Password required.");
    public static final ELogType SSO_TICKET_SAT = LogTypeFactories.SAT_FACTORY.create(19L, "SSO Ticket.");

    /**
     * The private constructor leaves the class as a holder of static constants only.
     */
    private LogTypes() {
        // prevent instantiation
    }

}
