package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.core.misc.persistency.AuthUserBean;

/**
 * A SecretStringGenerator creates secret strings.
 */
public interface SecretStringGenerator {

	/**
	 * Creates a secret string.
	 *
	 * @param user
	 * 		the user for whom the string is created
	 */
	String createString(AuthUserBean user);

	/**
	 * Creates a secret string without a user.
	 */
	@Deprecated
	default String createString() {
		// Passes a null user, so implementations must accept null.
		return createString(null);
	}
}
