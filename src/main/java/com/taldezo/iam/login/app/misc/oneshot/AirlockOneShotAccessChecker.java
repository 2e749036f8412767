package com.taldezo.iam.login.app.misc.oneshot;

import com.taldezo.iam.core.misc.authen.Authentee;

/**
 * Consulted only after authentication succeeded. A false from hasAccess means no identity
 * propagation and no meta information forwarding.
 */
public interface AirlockOneShotAccessChecker {

	/**
	 * Checks, whether or not the logged in user has access to the application.
	 * @param authentee the currently logged in user
	 * @return true, if the user has access, false otherwise
	 */
	boolean hasAccess(Authentee authentee);

	/**
	 * Returns true, if logging of user trail messages is enabled; false otherwise
	 * @return true if user trail messages are enabled
	 */
	boolean isUserTrailLogEnabled();

}
