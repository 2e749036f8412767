/*
 * Holds the ticket key names and the expected ticket version that the session recovery readers use
 * to locate and validate ticket entries.
 */
package com.taldezo.iam.flow.shared.application.service.recovery;

import java.nio.charset.StandardCharsets;

public final class UserSessionRecoveryConfig {

    public static final String ENCODING_SCHEME = StandardCharsets.UTF_8.name();

    public static final String TICKET_KEY_USER_ID = "username";
    public static final String TICKET_KEY_USER_SESSION_ID = "sessionId";
    public static final String TICKET_KEY_PROVIDED_NAME = "providedName";
    public static final String TICKET_KEY_REPRESENTER_ID = "representerId";
    public static final String TICKET_KEY_VERSION = "ticketVersion";
    /**
     * Compared as a string with the ticketVersion entry; tickets carrying any other value are not
     * restored.
     */
    public static final String TICKET_VERSION = "1";
    public static final String TICKET_KEY_SESSION_ATTRIBUTE = "sessionAttribute";
    /**
     * Used as a prefix with a zero-based index appended, for example "sessionAttributeClass0".
     */
    public static final String TICKET_KEY_SESSION_ATTRIBUTE_CLASS = "sessionAttributeClass";

    private UserSessionRecoveryConfig() {
        // Thrown even when the constructor is reached through reflection, so this constants holder
        // is never instantiated.
        throw new AssertionError();
    }
}
