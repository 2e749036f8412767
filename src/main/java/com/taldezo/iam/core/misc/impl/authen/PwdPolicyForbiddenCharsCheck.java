/*
 * Rejects a password if the configured forbidden-characters pattern occurs anywhere in it. It
 * applies in the same five contexts as the allowed-characters check, from login to voluntary
 * change. The method ignores the old password, the hash function and the user data.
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
 * Password Policy Check that checks for forbidden characters in the new password.
 */
@Plugin(displayName = "Forbidden Characters Password Policy", description = "A password policy check that checks for forbidden characters in "
    + "the new password.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
final public class PwdPolicyForbiddenCharsCheck implements PasswordPolicyCheck {

    private final List<PolicyCheckContext> suitableContexts = newArrayList(LOGIN, RESET_BY_ADMIN, RESET_BY_USER, MANDATORY_CHANGE, VOLUNTARY_CHANGE);

    /**
     * matchAgainstWholeInput = false fits the find() call below, which looks for a match anywhere
     * rather than requiring the whole password to match.
     */
    @RegexProperty(description = "The regular expression pattern defining the set of forbidden characters. "
            + "<p>The defined pattern is used to match any occurrences in the password.</p>", optional = false, matchAgainstWholeInput = false,
            exampleValues = { "[0-9]", "[,._-]" })
    private Pattern forbiddenCharsPattern;

    @Override
    public PasswordPolicyViolation validatePassword(String passwordToValidate, String oldPassword, PasswordHash usedPasswordHashFunction,
            AuthUserBean userData) throws PasswordServiceException {

        requireNonNull(passwordToValidate, "passwordToValidate must not be null");

        // find() scans for any matching substring, so the pattern may span several chars; "--"
        // flags only two hyphens in a row. Example with "[0-9]": "abc7x" hits '7' and fails,
        // "abcx" passes. A pattern that can match the empty string, such as "x*", finds a match in
        // every input, including an empty password.
        if (forbiddenCharsPattern.matcher(passwordToValidate).find()) {
            // The violation carries the raw pattern source, whereas the allowed-characters check
            // prefixes its pattern with "negation of".
            return new PasswordForbiddenCharViolation(forbiddenCharsPattern.pattern());
        }

        return null; // no forbidden character found
    }

    @Override
    public boolean isSuitableFor(PolicyCheckContext context) {
        return suitableContexts.contains(context);
    }

}
