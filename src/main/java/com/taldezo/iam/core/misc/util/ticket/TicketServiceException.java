/*
 * Checked exception that TicketService.issueTicket declares when ticket creation fails. The
 * constructors only forward to Exception, so the message and cause behave exactly as they do
 * there, and the no-argument form leaves both null.
 */
package com.taldezo.iam.core.misc.util.ticket;

/** A class representing errors of the {@link TicketService} interface. */
public class TicketServiceException extends Exception {
	private static final long serialVersionUID = -6552208831888736483L;

	/** Construct a ticket service exception. */
	public TicketServiceException() {
		super();
	}

	/**
	 * Construct a ticket service exception with the specified message.
	 * 
	 * @param msg
	 *            the message describing the cause of the exception
	 */
	public TicketServiceException(String msg) {
		super(msg);
	}

	/**
	 * Construct a ticket service exception with the specified message and cause.
	 * 
	 * @param msg
	 *            the message describing the cause of the exception
	 * @param t
	 *            the original throwable that caused the ticket service exception
	 */
	public TicketServiceException(String msg, Throwable t) {
		super(msg, t);
	}

}
