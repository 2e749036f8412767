package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import jakarta.annotation.Nullable;

/**
 * A PasswordPolicyCheck can verify whether the new password is valid.
 *
 * We expect all methods to be called with a non-null, non-empty new password.
 *
 *
 */
public interface PasswordPolicyCheck {
    /**
     * A description of the context that uses the policy check.
     */
    enum PolicyCheckContext {
        /**
         * The user has changed his password himself.
         */
        VOLUNTARY_CHANGE,

        /**
         * The user was forced to change his password.
         */
        MANDATORY_CHANGE,

        /**
         * The password is reset by an administrator.
         */
        RESET_BY_ADMIN,

        /**
         * The password is reset by the user.
         */
        RESET_BY_USER,

        /**
         * A password is given when logging in.
         */
        LOGIN,
    }

    /**
     * Check whether the password fulfills the rules and policies.
     *
     * @param newPassword
     *            The password to be checked.
     * @param currentPassword
     *            The current password
     * @param policyRelevantHashValue PasswordHash of currentPassword, used to test if the new clear text password hashes to
     *            the same value
     * @param user
     *            the user the password change is applied to. Can be {@code null} if the password change is not user related.
     * @return a {@code PasswordPolicyViolation} object in case the password is invalid. Otherwise {@code null}
     * @throws PasswordServiceException
     *             in case an error happened
     */
    PasswordPolicyViolation validatePassword(String newPassword, String currentPassword, PasswordHash policyRelevantHashValue,
            @Nullable AuthUserBean user) throws PasswordServiceException;

    /**
     * Whether the check is suitable for the given context.
     *
     * @param context
     *            the context the check is performed in
     * @return {@code true} if the check is suitable for the context. {@code false} otherwise.
     */
    boolean isSuitableFor(PolicyCheckContext context);
}
