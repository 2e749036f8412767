/*
 * Checks a password against a policy and returns the validation result.
 */
package com.taldezo.iam.common.api.domain.model.password.policy;

import com.taldezo.iam.common.api.domain.model.password.Password;

public interface UserPasswordPolicy {

    PasswordValidationResult validate(Password password);
}
