package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;

/**
 * A PasswordService can check, change and reset the passwords of users.
 *
 *
 */
public interface PasswordService {

    /**
     * Passed to resetPassword, which takes no old password. The policy side has matching
     * reset-by-admin and reset-by-user checks with no current password.
     */
    public enum PasswordResetContext {
        /**
         * The password has been reset by an admin.
         */
        BY_ADMIN,
        /**
         * The user has reset the password by himself.
         */
        BY_USER
    }

    /**
     * Passed to changePassword, which requires the old password. The PasswordPolicy
     * mandatory-change check refers to changePassword, so ENFORCED is the case a forced change
     * goes through.
     */
    public enum PasswordChangeContext {
        /**
         * The user was forced to change the password.
         */
        ENFORCED,
        /**
         * The user has chosen to change the password by himself.
         */
        VOLUNTARY
    }

    /**
     * Check the password of a user.
     *
     * @param uuid the unique identifier of the user.
     * @param password the user's password to check.
     * @return a result that tells whether the password was correct or not.
     * @throws PasswordServiceException if checks could not be done
     */
    PasswordCheckResult checkPassword(String uuid, String password) throws PasswordServiceException;

    /**
     * Change the password of a user and validate the password against the policy.
     *
     * @param uuid the unique identifier of the user.
     * @param oldPassword the current password.
     * @param newPassword the new password to be set.
     * @param ctx the reason for the change. See {@link PasswordChangeContext}.
     * @return a result that tells whether the password has been changed.
     * @throws PasswordServiceException if checks could not be done
     */
    PasswordChangeResult changePassword(String uuid, String oldPassword, String newPassword, PasswordChangeContext ctx)
            throws PasswordServiceException;

    /**
     * Reset the password of the user. Similar to {@link PasswordService#changePassword(String, String, String, PasswordChangeContext)} but
     * does not require the old password.
     *
     * @param uuid the unique identifier of the user.
     * @param newPassword the new password to be set.
     * @param ctx the reason for the reset. See {@link PasswordResetContext}.
     * @return a result that tells whether the password has been reset.
     * @throws PasswordServiceException if checks could not be done
     */
    PasswordResetResult resetPassword(String uuid, String newPassword, PasswordResetContext ctx) throws PasswordServiceException;

    /**
     * Set password policy to be validated against.
     *
     * @param passwordPolicy
     *            the password policy to be used by this password service.
     * @throws PasswordServiceException
     *             if password policy could not be set
     */
    void setPasswordPolicy(PasswordPolicy passwordPolicy) throws PasswordServiceException;
}
