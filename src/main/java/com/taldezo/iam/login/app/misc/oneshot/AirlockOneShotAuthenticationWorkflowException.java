/*
 * Checked exception the one-shot workflow throws when authentication or identity propagation fails
 * unexpectedly; the four constructors just pass message and cause through to Exception.
 */
package com.taldezo.iam.login.app.misc.oneshot;

/**
 * Indicates an invalid state during authentication
 */
public class AirlockOneShotAuthenticationWorkflowException extends Exception {

	public AirlockOneShotAuthenticationWorkflowException() {
		super();
	}

	public AirlockOneShotAuthenticationWorkflowException(String message, Throwable cause) {
		super(message, cause);
	}

	public AirlockOneShotAuthenticationWorkflowException(String message) {
		super(message);
	}

	public AirlockOneShotAuthenticationWorkflowException(Throwable cause) {
		super(cause);
	}
}
