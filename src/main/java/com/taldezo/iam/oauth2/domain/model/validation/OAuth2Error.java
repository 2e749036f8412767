/*
 * Pairs each error with its code and HTTP status; fromCode maps a received code back to a constant
 * by searching values() in order.
 */
package com.taldezo.iam.oauth2.domain.model.validation;

import java.util.Arrays;
import java.util.Optional;

/**
 * The OAuth 2.0 and OpenID Connect error codes that this server returns, each with the error code
 * sent in the "error" parameter and the HTTP status code that goes with it.
 */
public enum OAuth2Error {
    INVALID_REQUEST("invalid_request", 400),
    /**
     * The only constant answered with 401; the others use 400, 403 or 500.
     */
    INVALID_CLIENT("invalid_client", 401),
    INVALID_GRANT("invalid_grant", 400),
    INVALID_SCOPE("invalid_scope", 400),
    INVALID_TARGET("invalid_target", 400),
    UNAUTHORIZED_CLIENT("unauthorized_client", 400),
    UNSUPPORTED_GRANT_TYPE("unsupported_grant_type", 400),
    UNSUPPORTED_RESPONSE_TYPE("unsupported_response_type", 400),
    UNSUPPORTED_RESPONSE_MODE("unsupported_response_mode", 400),
    /**
     * ACCESS_DENIED and INSUFFICIENT_SCOPE are the two errors answered with 403.
     */
    ACCESS_DENIED("access_denied", 403),
    INSUFFICIENT_SCOPE("insufficient_scope", 403),
    /**
     * The only constant that maps to 500.
     */
    SERVER_ERROR("server_error", 500),
    INTERACTION_REQUIRED("interaction_required", 400),
    LOGIN_REQUIRED("login_required", 400),
    CONSENT_REQUIRED("consent_required", 400),
    REQUEST_NOT_SUPPORTED("request_not_supported", 400),
    REQUEST_URI_NOT_SUPPORTED("request_uri_not_supported", 400);

    private final String code;
    private final int httpStatusCode;

    OAuth2Error(String code, int httpStatusCode) {
        this.code = code;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * The error for the given error code, matched exactly; empty for an unknown code.
     */
    public static Optional<OAuth2Error> fromCode(String code) {
        // The comparison is case-sensitive, and a null code matches nothing because equals is
        // called on the constant's code. For example, fromCode("invalid_scope") returns
        // INVALID_SCOPE, but fromCode("INVALID_SCOPE") returns empty.
        return Arrays.stream(values()).filter(error -> error.code.equals(code)).findFirst();
    }

    public String getCode() {
        return code;
    }

    /**
     * The value of the "error" parameter, the same as {@link #getCode()}.
     */
    public String getParameterValue() {
        return code;
    }

    public int getHTTPStatusCode() {
        return httpStatusCode;
    }
}
