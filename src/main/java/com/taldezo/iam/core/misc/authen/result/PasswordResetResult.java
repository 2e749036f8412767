package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The result of an operation attempting to set the new password. This can be either success or failure, in which case
 * the password policy violations are listed.
 * <p>
 * The result must be defined by {@link #setPasswordChangeSucceeded()}, {@link #addPolicyViolation(PasswordPolicyViolation)}
 * or a non-null {@link #addPolicyResult(PasswordPolicyCheckResult)} before it is queried; otherwise an
 * {@link IllegalStateException} is thrown.
 */
public class PasswordResetResult {
	/** Flag indicating whether this instance is initialized. If not initialized, an IllegalStateException is thrown if you try to access it. */
	private boolean isDefined = false;

	/**
	 * Success is defined purely as this list being empty. A violation added after
	 * setPasswordChangeSucceeded() therefore turns the result into a failure.
	 */
	private final List<PasswordPolicyViolation> policyViolations = new ArrayList<>();

	public boolean didPasswordChangeSucceed() {
		checkIfDefined();
		return policyViolations.isEmpty();
	}

	public PasswordResetResult setPasswordChangeSucceeded() {
		isDefined = true;
		// Discards any violations recorded earlier, so calling this last overrides previous
		// failures.
		policyViolations.clear();
		return this;
	}

	public boolean isPasswordPolicyViolated() {
		checkIfDefined();
		return !policyViolations.isEmpty();
	}

	/**
	 * Retrieves the list of all policy violations.
	 * 
	 * @return the returned list is unmodifiable.
	 */
	public List<PasswordPolicyViolation> getPasswordPolicyViolations() {
		checkIfDefined();
		Objects.requireNonNull(policyViolations, "Internal error: list of policy violations null.");
		// The returned list is a read-only view, not a copy. Violations added later to this result
		// show up in it.
		return Collections.unmodifiableList(policyViolations);
	}

	/**
	 * Retrieves the first policy violation of the list of all policy violations.
	 * 
	 * @return the first violation, or <code>null</code> if there is none.
	 */
	public PasswordPolicyViolation getFirstPasswordPolicyViolation() {
		checkIfDefined();
		Objects.requireNonNull(policyViolations, "Internal error: list of policy violations null.");
		// Returns null rather than throwing when the result is defined but successful.
		return policyViolations.isEmpty() ? null : policyViolations.getFirst();
	}

	/**
	 * Adds a single {@link PasswordPolicyViolation} to this result and marks it as defined.
	 * 
	 * @param violation
	 *            password policy violation, must not be null
	 */
	public PasswordResetResult addPolicyViolation(PasswordPolicyViolation violation) {
		Objects.requireNonNull(violation, "violation must not be null");
		isDefined = true;
		policyViolations.add(violation);
		return this;
	}

	/**
	 * Add the policy violations from the provided result to this result.
	 * <p>
	 * If provided result is empty (no violation found) it is assumed that the policy was satisfied, and this result
	 * is marked as defined without adding any violation.
	 * <p>
	 * If the provided PolicyCheckResult is <code>null</code>, then this is ignored and the result stays as it is.
	 * 
	 * @param policyCheckResult
	 *            the result to be added
	 */
	public PasswordResetResult addPolicyResult(PasswordPolicyCheckResult policyCheckResult) {
		// A null check result leaves both the defined flag and the violations untouched. A
		// non-null but empty one marks the result defined and successful.
		if (policyCheckResult != null) {
			isDefined = true;
			policyViolations.addAll(policyCheckResult.getViolations());
		}
		return this;
	}

	/** Throws an exception if not initialized. */
	private void checkIfDefined() {
		if (!isDefined) {
			throw new IllegalStateException(
					"This password change result object has not been initialized. This is most probably a programming error in the component producing the result." +
					"");
		}
	}

	@Override
	public String toString() {
		// Goes through didPasswordChangeSucceed(), so calling toString() on an undefined result
		// throws IllegalStateException.
		String status = didPasswordChangeSucceed() ? "SUCCEEDED - policy not violated" : "FAILED - policy violated";
		return "Password reset " + status;
	}
}
