package com.taldezo.iam.core.misc.util.report;

/**
 * <p> This exception can be thrown when there is a problem during report rendering. </p>
 */

public class ReportRendererException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = -2912788828872630705L;

	/**
	 * Create ReportRendererException.
	 *
	 * @param msg
	 *            The error message when the exception arises.
	 * @param cause
	 *            The throwable exception which has occurred.
	 */
	public ReportRendererException(String msg, Throwable cause) {
		// This is a checked exception, so every renderReport caller must handle or declare it.
		// ReportRendererAgent wraps it in FailureException.
		super(msg, cause);
	}

	/**
	 * Create ReportRendererException.
	 *
	 * @param msg
	 *            The error message when the exception arises.
	 */
	public ReportRendererException(String msg) {
		super(msg);
	}

	/** Default Constructor. */
	public ReportRendererException() {
		super();
	}

}
