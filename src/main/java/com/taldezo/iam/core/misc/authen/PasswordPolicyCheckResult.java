package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import java.util.List;

/**
 * The result of the policy check. It is either valid or not. In the latter case, it contains the reasons why it is invalid.
 *
 *
 */
public interface PasswordPolicyCheckResult {

    /**
     * Returns whether the validation was successful and no violations occurred.
     *
     * @return {@code true} if validation was successful. {@code false} otherwise.
     */
    boolean isValid();

    /**
     * Lists all violations.
     *
     * @return a list of all the occurred violations. Can be empty.
     */
    List<PasswordPolicyViolation> getViolations();

    /**
     * Retrieve the first violation.
     *
     * @return the first occurred violation. {@code null} if no such.
     */
    PasswordPolicyViolation getFirstViolation();

}
