package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;

import java.util.Date;

/**
 * Abstraction of the user password when working with multi users.
 * <p>
 * In order to implement the abstraction of the user password, other components such as the {@link UserStore} or the
 * {@link PasswordHash} function are needed. These are supplied to the implementations of this interface.
 */
public interface UserPassword {

	/**
	 * Checks if the provided password is valid for the user.
	 *
	 * @return {@link UserPasswordCheckResult}. Check if password is valid by processing the {@link UserPasswordCheckResult#success()}.
	 */
	UserPasswordCheckResult checkPassword(final Password password);

	/**
	 * Sets the provided password for the user using the provided password hash function.<br>
	 * <b>Note: </b> Only creates a new password hash for the user and does not save it. <b>It is necessary to call save
	 * on the {@link UserStore}.</b>
	 */
	PasswordResetResult setPassword(final Password password);

	/**
	 * Deletes the current password and sets the provided one as new password.<br>
	 * <b>Note: </b> Only creates a new password hash for the user and does not save it. <b>It is necessary to call save
	 * on the {@link UserStore}.</b>
	 */
	PasswordResetResult replacePassword(final Password password);

	/**
	 * Sets the next enforced password change date for this user.
	 * <b>Note: </b> Only sets the value for this user and does not save it. <b>It is necessary to call save
	 * on the {@link UserStore}.</b>
	 */
	void setNextEnforcedPasswordChange(final Date date);

	/**
	 * Changes the password if the oldPassword is correct and the password policy is fulfilled.
	 * <b>Note: </b> Only creates a new password hash for the user and does not save it. <b>It is necessary to call save
	 * on the {@link UserStore}.</b>
	 */
	PasswordChangeResult changePassword(final Password oldPassword,
										final Password newPassword,
										final UserPasswordPolicy policy);

	/**
	 * Checks if the provided password fulfils the given password policy.
	 */
	PasswordPolicyCheckResult checkPolicy(final Password password, final UserPasswordPolicy policy);

	/**
	 * Saves the user entity.
	 *
	 * @return false if the save was not possible, otherwise true.
	 */
	boolean save();
}
