/*
 * Signals failures in server-to-server Admin API communication with the Airlock 2FA server,
 * carrying a message, a cause or both; the static factories are shorthand for the two message
 * constructors.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

/**
 * Technical exceptions related to server-to-server communication between this application and the Airlock 2FA Server involving the Admin API.
 * <p>
 * E.g. when something went wrong within the REST call or the response does not match the expectation.
 */
public final class Airlock2FAAdminApiException extends FailureException {

    public Airlock2FAAdminApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public Airlock2FAAdminApiException(String message) {
        super(message);
    }

    /**
     * Keeps only a cause; there is no static factory for this form, so callers use the constructor
     * directly.
     */
    public Airlock2FAAdminApiException(Throwable cause) {
        super(cause);
    }

    public static Airlock2FAAdminApiException airlock2FAAdminException(String message, Throwable cause) {
        return new Airlock2FAAdminApiException(message, cause);
    }

    public static Airlock2FAAdminApiException airlock2FAAdminException(String message) {
        return new Airlock2FAAdminApiException(message);
    }
}
