package com.taldezo.iam.core.misc.authorization;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;

/**
 * Separates whether an action is known at all from whether a given subject may perform it.
 */
public interface AccessController {

	/**
	 * Interface fields are implicitly public static final, so the modifiers here change nothing.
	 */
	static final String NO_RESTRICTION = "NO RESTRICTION";

	/**
	 * Check whether the passed action string is defined by this access controller
	 * 
	 * @param actionStr
	 *            denotes the requested action for which an authorization check is required
	 * @return true if the requested action is defined by this access controller (thus the rules for this action are known)
	 */
	boolean isActionDefined(String actionStr);

	/**
	 * Check whether @param subject has the right to perform the action. The user rights are represented by
	 * profile-attributes of the user.
	 * 
	 * @param actionStr
	 *            denotes the requested action for which an authorization check is required
	 * @param subject
	 *            object containing user profile attributes which denote the rights of the current user
	 * @return true if the user represented by his profile-attributes in @param subject is allowed to perform the
	 *         action denoted by @param actionStr
	 */
	boolean isActionAllowedFor(String actionStr, Authentee subject) throws AccessControllerException;
}
