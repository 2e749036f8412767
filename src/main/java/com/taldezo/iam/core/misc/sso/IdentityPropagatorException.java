package com.taldezo.iam.core.misc.sso;

/**
 * Exception is thrown when the processing of the authentication ticket, held in 
 * an <code>Authentee</code> post a problem.
 * 
 *
 */
public class IdentityPropagatorException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after rebuilds, as long as the
	 * serialized form stays compatible.
	 */
	private static final long serialVersionUID = -5862309302888746948L;

	/**
	 * Default constructor.
	 */
	public IdentityPropagatorException() {
		super();
	}

	/**
	 * Constructor that sets the message of this <code>Exception</code>.
	 *
	 * @param message error message
	 */
	public IdentityPropagatorException(String message) {
		super(message);
	}

	/**
	 * Constructor that sets the message of this <code>Exception</code>
	 * and the root cause that this exceptions repesents. 
	 *
	 * @param message error message
	 * @param t root exception
	 */
	public IdentityPropagatorException(String message, Throwable t) {
		// The cause is kept so its stack trace is reported together with the message.
		super(message, t);
	}

	/**
	 * Constructor that sets the root cause this <code>Exception</code> repesents. 
	 *
	 * @param t root exception
	 */	
	public IdentityPropagatorException(Throwable t) {
		super(t);
	}	
}
