package com.taldezo.iam.base.infrastructure.error;

import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;

/**
 * Common error codes for REST resource paths.
 */
public enum GenericRestErrorCode implements RestErrorCode {
    /**
     * name() becomes the error code when ErrorResponse synthesizes its error data.
     */
    CONCURRENT_ACCESS,
    CSRF_HEADER_MISSING,
    NOT_AUTHORIZED,
    VALIDATION_FAILED

}
