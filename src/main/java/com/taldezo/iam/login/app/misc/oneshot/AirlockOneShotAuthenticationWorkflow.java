package com.taldezo.iam.login.app.misc.oneshot;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Perform authentication for an HTTP request within One-Shot mode. <br>
 * Directly sends a reply via provided HTTP response avoiding complex automatic assignment schemes
 * which would only serve One-Shot mode anyway.
 */
public interface AirlockOneShotAuthenticationWorkflow {
	/**
	 * authenticates user and possibly extracts user data and forwards it to application. <br>
	 * Response should not be used by caller afterwards.
	 *
	 * @param req the original HTTP request to authenticate
	 * @param res the HTTP response to directly write to
	 * @param oneShotContext the context collecting login relevant information
	 * @throws AirlockOneShotAuthenticationWorkflowException if an invalid state occurs during authentication
	 */
	void authenticate(HttpServletRequest req, HttpServletResponse res, OneShotContext oneShotContext)
		throws AirlockOneShotAuthenticationWorkflowException;
}
