/*
 * Groups a configurable list of password policy checks into one check. It runs them in list order
 * and returns the first violation found, or null when all of them pass. All arguments are handed
 * unchanged to each nested check, so the nested checks share the same password, user data and hash
 * function.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A password policy check that contains a list of password policy checks."
        + " If any of the of the policy checks is violated, the first violation is returned."
        + " Otherwise, no violation is reported."
        + " The goal is to make the same password policy reusable in the configuration without having"
        + " to list all rules again.",
        displayName = "Meta Password Policy")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PwdPolicyMetaCheck implements PasswordPolicyCheck {

    /**
     * isSuitableFor only answers for this wrapper; validatePassword calls the nested checks
     * without consulting their own isSuitableFor, so each nested check runs in whatever context
     * the wrapper runs in.
     */
    private final List<PolicyCheckContext> suitableContexts =
            Lists.newArrayList(PolicyCheckContext.LOGIN, PolicyCheckContext.RESET_BY_USER,
                    PolicyCheckContext.RESET_BY_ADMIN, PolicyCheckContext.MANDATORY_CHANGE,
                    PolicyCheckContext.VOLUNTARY_CHANGE);

    /**
     * Order matters, because evaluation stops at the first violation; a null list and an empty
     * list both make the whole check pass.
     */
    @PluginListProperty(description = "Defines a list of password policy checks"
            + " that must be passed when the user chooses a new password.", optional = true)
    private List<PasswordPolicyCheck> passwordPolicy;

    @Override
    public PasswordPolicyViolation validatePassword(final String passwordToValidate,
            final String oldPassword, final PasswordHash usedPasswordHashFunction, final AuthUserBean userData)
            throws PasswordServiceException {
        if (passwordPolicy == null) {
            return null;
        }
        // A null password is passed on as it is; nested checks such as the length and history
        // checks throw NullPointerException for it.
        for (PasswordPolicyCheck check : passwordPolicy) {
            PasswordPolicyViolation violation =
                    check.validatePassword(passwordToValidate, oldPassword, usedPasswordHashFunction, userData);
            // Later checks are not run once a violation is found: with [length, history], a
            // too-short password returns the length violation without the hash function ever being
            // called.
            if (violation != null) {
                return violation;
            }
        }

        return null;
    }

    @Override
    public boolean isSuitableFor(PolicyCheckContext context) {
        return this.suitableContexts.contains(context);
    }
}
