package com.taldezo.iam.admin.api.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.User;

/**
 * Represents an administration view of the user, with the API to manage user authentication methods.
 */
public interface ManagedUser extends User {

	/**
	 * @return all pre-configured authentication methods for this user.
	 */
	AuthenticationMethods getAuthenticationMethods();

}
