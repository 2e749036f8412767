/*
 * Flags a new password that equals the current one, optionally ignoring letter case. The check
 * runs only for mandatory and voluntary changes, and only when an old password is passed in.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.result.PasswordSameAsOldViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.MANDATORY_CHANGE;
import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.VOLUNTARY_CHANGE;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Objects.requireNonNull;

/**
 * Password Policy Check that tests if the new password is the same as the old (existing) one.
 */
@Plugin(displayName = "Equals Old Password Policy", description = "A password policy check that tests whether the new password is the same as the old "
        + "(existing) one.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PwdPolicyEqualsOldCheck implements PasswordPolicyCheck {

    /**
     * Resets and login are left out, so this check is only offered where the user changes a known
     * password.
     */
    private final List<PolicyCheckContext> suitableContexts = newArrayList(MANDATORY_CHANGE, VOLUNTARY_CHANGE);

    @BooleanProperty(description = "If set to TRUE, the case of characters is ignored when comparing the two passwords.", optional = true, defaultValue = "false")
    private boolean ignoreCase;

    @Override
    public PasswordPolicyViolation validatePassword(String passwordToValidate, String oldPassword, PasswordHash usedPasswordHashFunction,
            AuthUserBean userData) {

        // This comes before the null check on the new password, so a null new password with no old
        // password passes without an exception.
        if (oldPassword == null) {
            // nothing to compare to
            return null;
        }
        requireNonNull(passwordToValidate, "passwordToValidate must not be null");

        // Example with old "Secret1" and new "secret1": if ignoreCase is true, equalsIgnoreCase
        // matches and a violation is returned; if it is false, equals fails and the method falls
        // through to return null.
        if (ignoreCase) {
            if (passwordToValidate.equalsIgnoreCase(oldPassword)) {
                return new PasswordSameAsOldViolation();
            }
        } else {
            if (passwordToValidate.equals(oldPassword)) {
                return new PasswordSameAsOldViolation();
            }
        }
        // A differing password, or a null old password, yields no violation, which callers read as
        // passing.
        return null;
    }

    @Override
    public boolean isSuitableFor(PolicyCheckContext context) {
        return suitableContexts.contains(context);
    }

}
