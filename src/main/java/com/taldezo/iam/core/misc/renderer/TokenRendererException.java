package com.taldezo.iam.core.misc.renderer;

/**
 * Exception denoting an error during the rendering of a token list.
 */
public class TokenRendererException extends Exception
{
	/**
	 * Fixed so that serialized instances stay compatible; change it only when the serialized form
	 * changes.
	 */
	private static final long serialVersionUID = -2912788828872630705L;

	/**
	 * Constructor with error message and the root cause.
	 *
	 * @param msg The error message for this exception
	 * @param t   The exception encountered causing this exception to be thrown
	 */
	public TokenRendererException(String msg, Throwable t)
	{
		// Keeps the root cause for stack traces.
		super(msg, t);
	}

	/**
	 * Constructor with error message.
	 *
	 * @param msg The error message for this exception
	 */
	public TokenRendererException(String msg)
	{
		super(msg);
	}

	/**
	 * Constructor.
	 */
	public TokenRendererException()
	{
		super();
	}
}
