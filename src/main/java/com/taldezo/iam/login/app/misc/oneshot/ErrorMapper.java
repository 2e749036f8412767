package com.taldezo.iam.login.app.misc.oneshot;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Production of error messages can be implemented to the
 * AirLock themselves or to designated error handlers. In the latter case
 * this is useful to register the appropriate handlers (e.g. via listener) and
 * to implement at one place (without taking the concrete one-shot AL mode into account)
 */
public interface ErrorMapper {

	/**
	 * Map response message for failed credential extraction.
	 *
	 * @param resp the response object to write to
	 */
	void credentialNotExtractable(HttpServletResponse resp);

	/**
	 * Map response message for failed authentication.
	 *
	 * @param resp       the response object to write to
	 * @param authFailed the failed authentication object
	 */
	void authenticationError(HttpServletResponse resp, AuthenticationFailed authFailed);

	/**
	 * Map response message for an user without valid access. Irrespective of credential,
	 * the analysis shall show that user is no allowed ro access the application.
	 * <br>
	 * Typical use: For identity provisioning it is important to authenticate with the correct credential.
	 * Hence, it needs also to be logged internally when e.g. an authentication with a provisioning user is tried
	 * but with another, unintended user identity supplied.
	 *
	 * @param resp    the response to write to
	 */
	void userHasNoAccess(HttpServletResponse resp);

}
