/*
 * Rejects a password as soon as any one of its characters fails to match the configured
 * allowed-characters pattern. validatePassword takes the password apart char by char and tests
 * each char on its own with matches(), so the pattern must accept exactly one character.
 * isSuitableFor lets the caller skip the check in any context missing from suitableContexts. The
 * old password, the hash function and the user data play no part in the result.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordForbiddenCharViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.regex.Pattern;

import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.LOGIN;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.MANDATORY_CHANGE;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.RESET_BY_ADMIN;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.RESET_BY_USER;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.VOLUNTARY_CHANGE;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Objects.requireNonNull;

/**
 * Password Policy Check that checks if all characters of the password are allowed
 */
@Plugin(displayName = "Allowed Characters Password Policy", description = "A password policy check that checks whether all characters of the password are allowed.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
final public class PwdPolicyAllowedCharsCheck implements PasswordPolicyCheck {

    /**
     * The contexts are fixed here rather than configured: every context from login to voluntary
     * change, so existing passwords are checked at login too.
     */
    private final List<PolicyCheckContext> suitableContexts = newArrayList(LOGIN, RESET_BY_ADMIN, RESET_BY_USER, MANDATORY_CHANGE, VOLUNTARY_CHANGE);

    @RegexProperty(description = "The regular expression pattern defining the set of allowed characters. "
            + "<p>Every character of the password is matched against this pattern and must match or the password is not allowed.</p>"
            + "For details about regular expression syntax, please refer to the "
            + "class description of the Java JDK class java.util.regex.Pattern of the used Java JDK."
            + "<p>Because every single character is checked against the expression anchors ('^') and end-of-line chars ('$') "
            + "don't make sense and can be left out.</p>", optional = false,
            exampleValues = { "[A-Za-z]", "[0-9]", "[a-zA-Z0-9]", "[abcdef1234]" })
    private Pattern allowedCharsPattern;

    @Override
    public PasswordPolicyViolation validatePassword(String passwordToValidate, String oldPassword, PasswordHash usedPasswordHashFunction,
            AuthUserBean userData) throws PasswordServiceException {

        // A null password fails here with a NullPointerException, before the pattern is ever used;
        // an empty password skips the loop below and passes.
        requireNonNull(passwordToValidate, "passwordToValidate must not be null");

        char[] pwdChars = passwordToValidate.toCharArray();
        for (char c : pwdChars) {
            // matches() needs the whole input to match, and the input is a single char, so a
            // pattern like "[a-z]{2}" would reject every password. Example with "[a-zA-Z0-9]" and
            // "ab!1": 'a' and 'b' match, '!' fails.
            if (!allowedCharsPattern.matcher(new StringBuilder().append(c)).matches()) {
                // The first failing char ends the check, so later chars are not looked at; the
                // message is the pattern text with a "negation of" prefix because the violation
                // type describes forbidden characters.
                return new PasswordForbiddenCharViolation("negation of " + allowedCharsPattern);
            }
        }

        return null; // no forbidden character found
    }

    @Override
    public boolean isSuitableFor(PolicyCheckContext context) {
        return suitableContexts.contains(context);
    }

}
