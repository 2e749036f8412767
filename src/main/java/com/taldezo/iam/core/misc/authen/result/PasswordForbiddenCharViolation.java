/*
 * A password-policy violation for a password that contains a disallowed character, keeping the
 * forbidden-character pattern as its only parameter.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

/**
 * Indicates that a password contains a forbidden character. This implies a violation of a password policy.
 */
public final class PasswordForbiddenCharViolation extends PasswordPolicyViolation {

    private static final String FORBIDDEN_CHARS_KEY = "forbiddenChars";

    /**
     * The pattern is not checked here; a null pattern appears as "null" in the description.
     */
    public PasswordForbiddenCharViolation(String forbiddenCharsPatterns) {
        setDescription("Password contains at least one forbidden character. Forbidden character pattern is: \"" + forbiddenCharsPatterns + "\".");
        setStringResourceKey("pwd-char-forbidden");
        addParameter(FORBIDDEN_CHARS_KEY, forbiddenCharsPatterns);
    }

    public static PasswordForbiddenCharViolation demapify(MapifiedValues values) {
        // Rebuilds the violation from the stored forbiddenChars parameter only; the description is
        // regenerated from it.
        return new PasswordForbiddenCharViolation((String) parameters(values).get(FORBIDDEN_CHARS_KEY));
    }

}
