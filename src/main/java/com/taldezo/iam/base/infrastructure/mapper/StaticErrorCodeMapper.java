/*
 * Error code mapper that ignores the validator error and returns the one code supplied through the
 * static factory of.
 */
package com.taldezo.iam.base.infrastructure.mapper;

import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public final class StaticErrorCodeMapper implements ErrorCodeMapper {
    private final RestErrorCode errorCode;

    /**
     * The argument is never read, so any error, including null, yields the same stored code.
     */
    @Override
    public RestErrorCode map(ValidatorError error) {
        return errorCode;
    }

    public static StaticErrorCodeMapper of(RestErrorCode errorCode) {
        return new StaticErrorCodeMapper(errorCode);
    }

    @SuppressFBWarnings(justification = "generated code")
    private StaticErrorCodeMapper(RestErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
