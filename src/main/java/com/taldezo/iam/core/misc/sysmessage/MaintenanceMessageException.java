package com.taldezo.iam.core.misc.sysmessage;

public class MaintenanceMessageException extends Exception {

	/**
	 * Default constructor.
	 */
	public MaintenanceMessageException() {
		super();
	}

	/**
	 * Constructor that sets the error message and the root cause 
	 * @param message a message describing the exception
	 * @param t the causing exception (may be null).
	 */
	public MaintenanceMessageException(String message, Throwable t) {
		// A null cause is allowed. getCause then returns null and only the message is reported.
		super(message, t);
	}
}
