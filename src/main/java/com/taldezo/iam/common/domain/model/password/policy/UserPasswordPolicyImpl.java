/*
 * Validates a password against a PasswordPolicy and wraps the outcome in a
 * PasswordValidationResult. A passing check yields a result holding the validated password and no
 * violations, while a failing check yields the violations and no password. Service errors are
 * rethrown as FailureException.
 */
package com.taldezo.iam.common.domain.model.password.policy;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.password.ValidPassword;
import com.taldezo.iam.common.api.domain.model.password.policy.PasswordValidationResult;
import com.taldezo.iam.common.domain.model.password.ValidPasswordImpl;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.google.common.collect.ImmutableList;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Optional;

/**
 * Implements the user password policy based on a {@link PasswordPolicy}.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor
public class UserPasswordPolicyImpl
        implements com.taldezo.iam.common.api.domain.model.password.policy.UserPasswordPolicy {

    PasswordPolicy passwordPolicy;
    /**
     * When empty, the policy call receives null as its hash function.
     */
    Optional<PasswordHash> passwordHashFunction;

    @Override
    public PasswordValidationResult validate(Password password) {
        try {
            // The policy checks only the plain string value of the password, and the third
            // argument is always passed as null.
            PasswordPolicyCheckResult policyCheckResult = passwordPolicy.validatePasswordOnResetByUser(
                    password.getValue(), passwordHashFunction.orElse(null), null);

            // This branch is the only place here where a ValidPassword is created.
            if (policyCheckResult.isValid()) {
                return new PasswordValidationResultImpl(
                        ValidPasswordImpl.validatedPasswordOf(password));
            } else {
                return new PasswordValidationResultImpl(policyCheckResult.getViolations());
            }

        } catch (PasswordServiceException e) {
            // The checked service exception is wrapped in the unchecked FailureException.
            throw new FailureException(e);
        }
    }

    /**
     * Holds exactly one of the two outcomes, and each constructor sets the other field to its
     * empty form, never to null.
     */
    @Value
    @FieldDefaults(makeFinal = true)
    public static class PasswordValidationResultImpl implements PasswordValidationResult {

        Optional<ValidPassword> validPassword;

        List<PasswordPolicyViolation> violations;

        public PasswordValidationResultImpl(ValidPassword validPassword) {
            // Optional.of throws a NullPointerException if the password is null.
            this.validPassword = Optional.of(validPassword);
            this.violations = ImmutableList.of();
        }

        public PasswordValidationResultImpl(List<PasswordPolicyViolation> violations) {
            this.validPassword = Optional.empty();
            // Makes an immutable copy, and Guava throws a NullPointerException for a null list or
            // a null element.
            this.violations = ImmutableList.copyOf(violations);
        }
    }

}
