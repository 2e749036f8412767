package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * The UserValidator interface declares the validateUser method.
 */
public interface UserValidator {

	/**
	 * The validateUser method returns true, if the user passes this validation, otherwise returns false.
	 *
	 * @param user
	 *            the user to validate.
	 * @return true if the user passes this validation, otherwise returns false.
	 */
	boolean validateUser(PersistentUser user);
}
