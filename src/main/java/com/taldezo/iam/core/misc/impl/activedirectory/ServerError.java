package com.taldezo.iam.core.misc.impl.activedirectory;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * AD specific errors.
 */
public enum ServerError {
    /**
     * Both entries share code 53, so only the diagnostic message prefix tells them apart. (?s)
     * lets .* cross line breaks, so multi-line messages still match. The prefix match is
     * case-sensitive.
     */
    PASSWORD_RESTRICTION(53, "(?s)^0000052D:.*"), //Used when the new password is against the active directory restrictions and already in the history some time ago.
    NO_SSL_FOR_PWD_CHANGE(53, "(?s)^0000001F:.*"); //Used when the password is updated without using an SSL connection
    private final int errorCode;
    private final Pattern messagePattern;

    ServerError(final int errorCode, final String diagnosticMessagePattern) {
        this.errorCode = errorCode;
        // A null pattern fails at class initialization instead of at the first match.
        this.messagePattern = Pattern.compile(
                Preconditions.checkNotNull(diagnosticMessagePattern));
    }

    private boolean matches(final int code, final String message) {
        // The code is compared first, so a null message only throws when the code matches.
        return errorCode == code && messagePattern.matcher(message).matches();
    }

    /**
     * Parses the given error code and diagnostic message to find a matching type.
     *
     * @param errorCode         the error code as returned by the LDAP server
     * @param diagnosticMessage the diagnostic message as returned by the LDAP server
     * @return Optional {@link ServerError} object or {@link Optional#empty()} if no error matches
     */
    public static Optional<ServerError> parseServerError(final int errorCode,
            final String diagnosticMessage) {
        // The first match in declaration order wins. An unknown code or prefix gives empty.
        return Arrays.stream(values()).filter(e -> e.matches(errorCode, diagnosticMessage)).findFirst();
    }
}
