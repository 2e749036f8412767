package com.taldezo.iam.core.misc.authorization;

/**
 * Root Exception class for {@link AccessController} subclass related exceptions
 */
public class AccessControllerException extends Exception {

	/**
	 * A fixed UID keeps serialized instances compatible across recompilation.
	 */
	private static final long serialVersionUID = -5862309302888746948L;

	public AccessControllerException() {
		super();
	}

	public AccessControllerException(String message) {
		super(message);
	}

	public AccessControllerException(String message, Throwable cause) {
		super(message, cause);
	}

}
