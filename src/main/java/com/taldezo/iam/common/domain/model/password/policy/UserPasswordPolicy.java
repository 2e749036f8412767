package com.taldezo.iam.common.domain.model.password.policy;

import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;

/**
 * The user password policy aggregate is a wrapper for the current password policy service
 * implementation.
 */
public interface UserPasswordPolicy {

    /**
     * Checks the password policy.
     *
     * @param request a {@link PolicyCheckArguments} with the required data to check the policy.
     * @return the result of the policy check
     */
    PasswordPolicyCheckResult checkPolicy(PolicyCheckArguments request);

}
