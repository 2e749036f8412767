package com.taldezo.iam.core.misc.tokenservice;

/**
 * Exception thrown when something goes wrong using a {@link TokenService}.
 * 
 */
@SuppressWarnings("serial")
public class TokenServiceException extends Exception {

	/**
	 * @param t the cause of this exception
	 */
	public TokenServiceException(Throwable t) {
		// As with Throwable, the message becomes the cause's toString(), or null if the cause is
		// null.
		super(t);
	}

	/**
	 * @param msg message describing the details of this exception
	 * @param t the cause of this exception
	 */
	public TokenServiceException(String msg, Throwable t) {
		super(msg, t);
	}
	
	/**
	 * @param msg message describing the details of this exception
	 */
	public TokenServiceException(String msg) {
		super(msg);
	}

}
