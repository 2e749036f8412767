/*
 * Picks a REST error code for user validation errors, giving password-policy and
 * duplicate-username failures their own codes and every other error a generic validation failure.
 */
package com.taldezo.iam.admin.infrastructure.error.user;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.infrastructure.exception.RestErrorCode;
import com.taldezo.iam.base.infrastructure.error.GenericRestErrorCode;
import com.taldezo.iam.base.infrastructure.mapper.ErrorCodeMapper;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator.PasswordPolicyViolationType;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;

/**
 * Maps {@code ValidatorError} to {@code RestErrorCode}.
 */
public class UserErrorCodeMapper implements ErrorCodeMapper {

    @Override
    public RestErrorCode map(final ValidatorError error) {
        // Any password-policy violation type wins before the field is checked.
        if (error.getType() instanceof PasswordPolicyViolationType) {
            return IamRestErrorCode.PASSWORD_POLICY_VIOLATED;
        } else if (error.getType().equals(GenericError.NOT_UNIQUE) && error.getField().equals("username")) {
            return IamRestErrorCode.USER_NOT_UNIQUE;
        }

        return GenericRestErrorCode.VALIDATION_FAILED;
    }

}
