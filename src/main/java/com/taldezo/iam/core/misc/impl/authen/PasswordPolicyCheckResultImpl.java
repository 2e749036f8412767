/*
 * Collects password policy violations and reports the check as valid exactly when none were
 * recorded.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class PasswordPolicyCheckResultImpl implements PasswordPolicyCheckResult {

    private final List<PasswordPolicyViolation> violations;

    public PasswordPolicyCheckResultImpl() {
        violations = new ArrayList<>();
    }

    /**
     * Null violations are dropped, so they never make the result invalid; returning this lets
     * calls be chained.
     */
    public PasswordPolicyCheckResultImpl addViolation(PasswordPolicyViolation violation) {
		if (violation != null) {
			violations.add(violation);
		}
        return this;
    }

    @Override
    public boolean isValid() {
        return violations.isEmpty();
    }

    @Override
    public List<PasswordPolicyViolation> getViolations() {
        // Returns a copy, so a caller changing the list does not alter this result.
        return Lists.newArrayList(violations);
    }

    @Override
    public PasswordPolicyViolation getFirstViolation() {
        return violations.isEmpty() ? null : violations.getFirst();
    }

}
