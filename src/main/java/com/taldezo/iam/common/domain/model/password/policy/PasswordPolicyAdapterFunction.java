package com.taldezo.iam.common.domain.model.password.policy;

import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;

/**
 * Adapts a call to {@link UserPasswordPolicy#checkPolicy(PolicyCheckArguments)} to a {@link
 * PasswordPolicyCheckResult}.
 */
@FunctionalInterface
public interface PasswordPolicyAdapterFunction {

    /**
     * May throw PasswordServiceException; PasswordPolicyAdapter converts it into a
     * ViolationException.
     */
    PasswordPolicyCheckResult apply(PolicyCheckArguments arguments) throws PasswordServiceException;

}
