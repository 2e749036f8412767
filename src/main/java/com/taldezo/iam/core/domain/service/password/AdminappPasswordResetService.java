package com.taldezo.iam.core.domain.service.password;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;

import java.util.Locale;

/**
 * requestTokenFromAdminapp reports failure only through its false return and declares no
 * exception, so callers must check the result.
 */
public interface AdminappPasswordResetService {

	/**
	 * Requests a token from the Airlock Manager.
	 *
	 * @param requestingUser
	 * 		the identity of the requesting user. May or may not be identical with the
	 *      user.
	 * @param user
	 * 		the identity of the user for which the token should be sent.
	 * @param targetLocale
	 * 		the locale which is already determined and the client wants to have the mail
	 * 		be sent for. If the locale is <code>null</code>, the locale is determined according to the default
	 * 		rules.
	 *
	 * @return true if the token was successfully received.
	 */
	boolean requestTokenFromAdminapp(AuthUserBean requestingUser, UserId user, Locale targetLocale);

}
