/*
 * Checked exception for ticket encoding and decoding failures, with helpers that turn the presence
 * or absence of an Optional value into this exception.
 */
package com.taldezo.iam.core.misc.util.ticket;

import java.util.Optional;

/**
 * Exception to be thrown if a problem occurs during the ticket decoding/encoding.
 */
public class TicketEncodingException extends Exception {

	private static final long serialVersionUID = -6552208831888736483L;

	public TicketEncodingException()  {
	}

	public TicketEncodingException(String msg) {
		super(msg);
	}

	public TicketEncodingException(String msg, Throwable t) {
		super(msg, t);
	}

	/**
	 * Returns the value if present and throws with errorMessage if empty. A null Optional causes a
	 * NullPointerException instead.
	 */
	public static <T> T checkPresent(Optional<T> reference, String errorMessage) throws TicketEncodingException {
		if (!reference.isPresent()) {
			throw new TicketEncodingException(errorMessage);
		}
		return reference.get();
	}

	/**
	 * The reverse check: it throws when a value is present.
	 */
	public static <T> void checkEmpty(Optional<T> reference, String errorMessage) throws TicketEncodingException {
		if (reference.isPresent()) {
			throw new TicketEncodingException(errorMessage);
		}
	}
}
