package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;

/**
 * A SideEffectFreePasswordCheck will implement password check that <i>will not</i> have any side effects:
 * <ul>
 *     <li>it will not associate prevention data (lock state, last auth...) with the user</li>
 *     <li>it will not re-hash user's password</li>
 * </ul>
 */
public interface SideEffectFreePasswordCheck extends PasswordService {

	/**
	 * Must only verify the password: no lock state or last-auth data is stored and nothing is
	 * re-hashed.
	 */
	PasswordCheckResult checkPasswordWithoutSideEffects(String username, String password) throws PasswordServiceException;

}
