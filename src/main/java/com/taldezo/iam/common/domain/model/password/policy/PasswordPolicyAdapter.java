/*
 * Runs a password policy check through a supplied function and turns the checked
 * PasswordServiceException it may throw into an unchecked ViolationException, so callers of
 * UserPasswordPolicy need not handle the service exception.
 */
package com.taldezo.iam.common.domain.model.password.policy;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;

import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Simple adapter to forward the call to a given {@link PasswordPolicyAdapterFunction} and map
 * {@link PasswordServiceException} exceptions to {@link ViolationException}.
 */
@RequiredArgsConstructor
@FieldDefaults(level = PRIVATE, makeFinal = true)
public final class PasswordPolicyAdapter implements UserPasswordPolicy {

    /**
     * Function that does the actual check, set once through the generated constructor.
     */
    PasswordPolicyAdapterFunction policy;

    @Override
    public PasswordPolicyCheckResult checkPolicy(PolicyCheckArguments arguments) {
        try {
            return policy.apply(arguments);
        } catch (PasswordServiceException e) {
            // The service exception is kept as the cause.
            throw new ViolationException("Failed to validate the password policy", e);
        }
    }
}
