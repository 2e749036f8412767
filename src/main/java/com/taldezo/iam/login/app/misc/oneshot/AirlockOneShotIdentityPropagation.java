package com.taldezo.iam.login.app.misc.oneshot;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The workflow calls this only after the access check passes, and always before meta information
 * is added to the response. An IdentityPropagatorException is rethrown as
 * AirlockOneShotAuthenticationWorkflowException.
 */
public interface AirlockOneShotIdentityPropagation {

	/**
	 * Perform identity propagation to the backend application of the One-Shot app
	 *
	 * @param req               the original HTTP servlet request
	 * @param resp              the original HTTP response to be handed to the app (typically
	 *                          unused unless no choice else or behavior of writing into the reply can be canceled
	 *                          before send)
	 * @param oneShotContext       the context containing login relevant information
	 * @param currentlyLoggingInUser the current user that is logging in
	 * @throws IdentityPropagatorException if an error occurs
	 */
	void doIdentityPropagation(
		HttpServletRequest req,
		HttpServletResponse resp,
		OneShotContext oneShotContext,
		Authentee currentlyLoggingInUser) throws IdentityPropagatorException;

}
