package com.taldezo.iam.admin.domain.model.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Admin-side access to the remember me tokens stored for a given user.
 */
public interface RememberMeTokenAdminRepository {

	/**
	 * Remove all remember me tokens of a user.
	 *
	 * @param userId  id of the user
	 * @return number of deleted tokens
	 */
	int deleteAllRememberMeTokensOf(UserId userId);

	/**
	 * Checks if user has any remember me token.
	 *
	 * @param userId  id of the user
	 * @return boolean true when at least one token exists, false when not
	 */
	boolean hasAnyRememberMeToken(UserId userId);

}
