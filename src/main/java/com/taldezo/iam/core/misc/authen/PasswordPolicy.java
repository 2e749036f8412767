package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import jakarta.annotation.Nullable;

/**
 * A PasswordPolicy can verify whether a new password is valid and compliant.
 *
 * We expect all methods to be called with a non-null, non-empty new password.
 *
 *
 */
public interface PasswordPolicy {

    /**
     * Check whether the new password fulfills all the policies when the user has chosen a new password himself.
     *
     * @param newPw new password to check.
     * @param currPw the current password.
     * @param policyRelevantHashValue PasswordHash of currentPassword, used to test if the new clear text password hashes to the same value
     * @param user the user the change is happening for
     *
     * @return {@link PasswordPolicyCheckResult} instance stating the failed checks and associated meta information or
     *         whether it was valid
     * @throws PasswordServiceException if checks could not be done and the code of the caller should not simply assume
     *             that the password is valid
     */
    PasswordPolicyCheckResult validatePasswordOnVoluntaryChange(String newPw, String currPw, PasswordHash policyRelevantHashValue,
            AuthUserBean user)
            throws PasswordServiceException;

    /**
     * Check whether the new password fulfills all the policies when the user was forced to change his password.
     *
     * @param newPw new password to check.
     * @param currPw the current password.
     * @param policyRelevantHashValue PasswordHash of currentPassword, used to test if the new clear text password hashes to the same value
     * @param user the user the change is happening for
     *
     * @return {@link PasswordPolicyCheckResult} instance stating the failed checks and associated meta information or
     *         whether it was valid
     *
     * @throws PasswordServiceException if checks could not be done and the code of the caller should not simply assume
     *             that the password is valid
     * @see PasswordService#changePassword(String, String, String, com.taldezo.iam.core.misc.authen.PasswordService.PasswordChangeContext)
     */
    PasswordPolicyCheckResult validatePasswordOnMandatoryChange(String newPw, String currPw, PasswordHash policyRelevantHashValue,
            AuthUserBean user)
            throws PasswordServiceException;

    /**
     * Check whether the new password fulfills all the policies when the user has reset his password himself.
     *
     * This implies that there is no current password to check against.
     *
     * @param newPw new password to check.
     * @param policyRelevantHashValue PasswordHash of currentPassword, used to test if the new clear text password hashes to the same value
     * @param user the user the change is happening for
     *
     * @return the result stating the failed checks and associated meta information or whether it was valid
     *
     * @throws PasswordServiceException if checks could not be done and the code of the caller should not simply assume
     *             that the password is valid
     */
    PasswordPolicyCheckResult validatePasswordOnResetByUser(String newPw, PasswordHash policyRelevantHashValue,
            @Nullable AuthUserBean user)
            throws PasswordServiceException;

    /**
     * Check whether the new password fulfills all the policies when it gets set by an administrator.
     *
     * This implies that there is no current password to check against.
     *
     * @param newPw new password to check.
     * @param policyRelevantHashValue PasswordHash of currentPassword, used to test if the new clear text password hashes to the same value
     * @param user the user the change is happening for
     *
     * @return the result stating the failed checks and associated meta information or whether it was valid
     *
     * @throws PasswordServiceException if checks could not be done and the code of the caller should not simply assume
     *             that the password is valid
     */
    PasswordPolicyCheckResult validatePasswordOnResetByAdmin(String newPw, PasswordHash policyRelevantHashValue, AuthUserBean user)
            throws PasswordServiceException;


    /**
     * Check whether the password fulfills all the policies when it gets validated during login.
     *
     * @param newPw password to check.
     * @param policyRelevantHashValue PasswordHash of currentPassword, used to test if the new clear text password hashes to the same value
     * @param user the user the check is happening for
     *
     * @return the result stating the failed checks and associated meta information or whether it was valid
     *
     * @throws PasswordServiceException if checks could not be done and the code of the caller should not simply assume
     *             that the password is valid
     */
    PasswordPolicyCheckResult validatePasswordOnLogin(String newPw, PasswordHash policyRelevantHashValue, AuthUserBean user)
            throws PasswordServiceException;
}
