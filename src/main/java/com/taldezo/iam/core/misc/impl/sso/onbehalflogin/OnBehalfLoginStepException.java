/*
 * Checked exception a step throws when it fails; the propagator wraps it and stops the login
 * sequence.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

public class OnBehalfLoginStepException extends Exception {

	public OnBehalfLoginStepException(String message) {
		super(message);
	}

	public OnBehalfLoginStepException(String message, Throwable t) {
		super(message, t);
	}

}
