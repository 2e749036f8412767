/*
 * Error code mapper that maps every validator error, even null, to the generic validation-failed
 * code; ValidationToErrorMapper starts with it as its default.
 */
package com.taldezo.iam.base.infrastructure.mapper;

import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;

public class ValidationFailedErrorCodeMapper implements ErrorCodeMapper {

    @Override
    public RestErrorCode map(ValidatorError error) {
        return GenericRestErrorCode.VALIDATION_FAILED;
    }
}
