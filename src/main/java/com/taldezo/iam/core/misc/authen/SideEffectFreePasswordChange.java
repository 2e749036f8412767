package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;

/**
 * A SideEffectFreePasswordChange is a version of PasswordService that changes the password without touching
 * any state of the user - e.g. no failed authentications reset, no user's last password change date update, etc.
 */
public interface SideEffectFreePasswordChange extends PasswordService {

	/**
	 * Must change only the password: failed authentications and the last password change date are
	 * left untouched.
	 */
	PasswordChangeResult changePasswordWithoutSideEffects(String username, String oldPassword, String newPassword, PasswordService.PasswordChangeContext context) throws PasswordServiceException;

}
