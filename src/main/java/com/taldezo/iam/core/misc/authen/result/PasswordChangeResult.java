package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * This class represents a password change result. A change result must indicate whether the password change was successful or not and which problems, e.g. wrong existing password
 * or policy violation, occurred. If there is a policy violation, a list of violations is available.
 * <p/>
 * A result is <b>undefined</b> until it is explicitly set by the providing authentication plugin.
 */
public class PasswordChangeResult {

    /**
     * False until one of the setters or add methods runs. The checked getters and toString throw
     * IllegalStateException until then.
     */
    private boolean isDefined;
    /**
     * Starts as true. A result defined only through addPolicyViolation or addPolicyResult
     * therefore still reports a wrong existing password and never succeeds, even when no violation
     * was added.
     */
    private boolean existingPasswordWrong = true;
    private final List<PasswordPolicyViolation> policyViolations;
    private Optional<Integer> remainingRetries = Optional.empty();
    private boolean passwordCountersUpdated;

    public PasswordChangeResult() {
        policyViolations = new ArrayList<>(3);
    }

    /**
     * Indicates if the password change attempt was successful.
     */
    public boolean didPasswordChangeSucceed() {
        checkIfDefined();
        // Success requires both a correct existing password and no violations.
        return !existingPasswordWrong && policyViolations.isEmpty();
    }

    /**
     * Indicates if the existing password was wrong.
     */
    public boolean isExistingPasswordWrong() {
        checkIfDefined();
        return existingPasswordWrong;
    }

    /**
     * Marks the password change as successful.
     */
    public PasswordChangeResult setPasswordChangeSucceeded() {
        isDefined = true;
        existingPasswordWrong = false;
        // Drops violations added earlier. Violations added after this call make the change fail
        // again, so call order matters.
        policyViolations.clear();
        return this;
    }

    /**
     * Set if the existing password has been wrong. The result becomes defined.
     *
     * @param value true if the existing password was wrong
     */
    public PasswordChangeResult setExistingPasswordWrong(boolean value) {
        isDefined = true;
        // Passing false with no violations is enough to make the change count as succeeded.
        existingPasswordWrong = value;
        return this;
    }

    public Optional<Integer> getRemainingRetries() {
        return remainingRetries;
    }

    /**
     * The count is stored as given, without a range check.
     */
    public PasswordChangeResult setRemainingRetries(int noOfRetries) {
        remainingRetries = Optional.of(noOfRetries);
        return this;
    }

    /**
     * Indicates if the password counters have already been update or not.
     *
     * @return false indicates, that the counters need be to updated by the caller
     */
    public boolean passwordCountersUpdated() {
        // Not guarded by checkIfDefined, so this can be read on an undefined result.
        return passwordCountersUpdated;
    }

    /**
     * Indicates that the password counter have been updated by the authentication plugins.
     */
    public PasswordChangeResult setPasswordCountersUpdated() {
        passwordCountersUpdated = true;
        return this;
    }

    /**
     * @return true if there is at least one password policy violation
     */
    public boolean isPasswordPolicyViolated() {
        checkIfDefined();
        return !policyViolations.isEmpty();
    }

    /**
     * Gets the unmodifiable list of policy violations.
     */
    public List<PasswordPolicyViolation> getPasswordPolicyViolations() {
        checkIfDefined();
        Objects.requireNonNull(policyViolations, "Internal error: list of policy violations null.");
        // Returns a read-only view, so violations added later appear in the returned list.
        return Collections.unmodifiableList(policyViolations);
    }

    /**
     * Gets the first password policy violation. Must only be called for a defined result.
     *
     * @return the first password policy violation or <code>null</code> if none exists
     */
    public PasswordPolicyViolation getFirstPasswordPolicyViolation() {
        checkIfDefined();
        Objects.requireNonNull(policyViolations, "Internal error: list of policy violations null.");
        // Returns the earliest added violation.
        return policyViolations.isEmpty() ? null : policyViolations.getFirst();
    }

    /**
     * Adds a not null policy violation to the list of known problems.
     *
     * @param violation not null policy violation value
     * @return this object
     */
    public PasswordChangeResult addPolicyViolation(PasswordPolicyViolation violation) {
        Objects.requireNonNull(violation, "violation must not be null");
        isDefined = true;
        policyViolations.add(violation);
        return this;
    }

    /**
     * Adds all problems to the list of policy violations and sets a definite flag for the result.
     *
     * @param policyCheckResult value to add
     */
    public PasswordChangeResult addPolicyResult(PasswordPolicyCheckResult policyCheckResult) {
        // A null check result is ignored and does not make the result defined.
        if (policyCheckResult != null) {
            isDefined = true;
            policyViolations.addAll(policyCheckResult.getViolations());
        }
        return this;
    }

    private void checkIfDefined() {
        if (!isDefined) {
            throw new IllegalStateException("This password change result object has not been initialized. This is most probably a programming error in the component producing " +
                    "the result.");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Password change succeeded ? : ");
        // Calls the checked getters, so toString throws IllegalStateException on an undefined
        // result.
        sb.append(didPasswordChangeSucceed() ? "YES" : "NO");
        if (!didPasswordChangeSucceed()) {
            sb.append(" - Existing password wrong ? : ");
            sb.append(isExistingPasswordWrong() ? "YES" : "NO");
            sb.append(" - Policy violated ? : ");
            sb.append(isPasswordPolicyViolated() ? "YES" : "NO");
        }
        return sb.toString();
    }
}
