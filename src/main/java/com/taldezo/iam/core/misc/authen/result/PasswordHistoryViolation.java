/*
 * A password-policy violation for reuse of a password from the history, carrying the history
 * length as its one parameter so that demapify can restore it.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

/**
 * Indicates that a password has been used already. This implies a violation of a password policy.
 */
public final class PasswordHistoryViolation extends PasswordPolicyViolation {

    private static final String HISTORY_LENGTH_KEY = "historyLength";

    /**
     * The length is not range-checked, so zero or negative values are stored as given.
     */
    public PasswordHistoryViolation(int historyLength) {
        setDescription("Password is equal to one in the password history. The history length is " + historyLength + ".");
        setStringResourceKey("pwd-history-violation");
        addParameter(HISTORY_LENGTH_KEY, historyLength);
    }

    public static PasswordHistoryViolation demapify(MapifiedValues values) {
        // The stored Integer is unboxed into the constructor, so a missing key causes a
        // NullPointerException.
        return new PasswordHistoryViolation((Integer) parameters(values).get(HISTORY_LENGTH_KEY));
    }
}
