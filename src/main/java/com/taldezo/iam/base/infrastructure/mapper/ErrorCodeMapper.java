/*
 * Contract for choosing the REST error code reported for a single validator error.
 */
package com.taldezo.iam.base.infrastructure.mapper;

import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;

public interface ErrorCodeMapper {
    RestErrorCode map(ValidatorError error);
}
