/*
 * An exception that carries the list of password policy violations behind a failure, exposed
 * through a Lombok-generated getter.
 */
package com.taldezo.iam.common.application.service.password;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.google.common.collect.ImmutableList;

import lombok.Getter;

public class PasswordPolicyViolationException extends ViolationException {

    @Getter
    private final ImmutableList<PasswordPolicyViolation> violations;

    public PasswordPolicyViolationException(Iterable<PasswordPolicyViolation> violations) {
        super("Password policies violated");
        // Takes an immutable snapshot, so later changes to the caller's iterable don't show
        // through. Guava's copyOf rejects null elements.
        this.violations = ImmutableList.copyOf(violations);
    }
}
