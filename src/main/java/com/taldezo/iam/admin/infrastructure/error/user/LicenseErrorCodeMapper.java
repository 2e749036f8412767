/*
 * Turns license-validation errors into a dedicated REST error code and falls back to a generic
 * validation failure for any other error type.
 */
package com.taldezo.iam.admin.infrastructure.error.user;

import com.taldezo.iam.admin.application.service.license.DetachedLicenseValidator;
import com.taldezo.iam.admin.application.service.license.DetachedLicenseValidator.LicenseViolation;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.mapper.ErrorCodeMapper;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;

/**
 * Maps errors from the {@link DetachedLicenseValidator} to rest error codes.
 */
public class LicenseErrorCodeMapper implements ErrorCodeMapper {

    @Override
    public RestErrorCode map(final ValidatorError error) {
        // Matches on the error type's class, so every LicenseViolation value gives the same code.
        if (error.getType() instanceof LicenseViolation) {
            return IamRestErrorCode.LICENSE_VIOLATION;
        }
        return GenericRestErrorCode.VALIDATION_FAILED;
    }

}
