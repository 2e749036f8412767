package com.taldezo.iam.login.app.misc.oneshot;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Production of error messages can be implemented to the
 * AirLock themselves or to designated error handlers. In the latter case
 * this is useful to register the appropriate handlers (e.g. via listener) and
 * to implement at one place (without taking the concrete one-shot AL mode into account)
 */
public interface ErrorBehavior {

	/**
	 * The behaviour that should be executed
	 * @param resp    the response object to write to
	 */
	void execute(HttpServletResponse resp);

}
