/*
 * Base class for encoders whose output is the base-64 text of a byte array. encode rejects a null
 * ticket, asks the subclass's encodeAsByteArray for the bytes and base-64 encodes them.
 * getPlainStringEncoding gives subclasses the concatenated key-multivalue text.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public abstract class AbstractBase64TicketEncoder implements TicketEncoder {

	/** {@inheritDoc}. The contents of the ticket is URL-encoded with the specified URL-encoding scheme. */
	@Override
	public String encode(final Ticket ticket, final String urlEncodingScheme) throws TicketEncodingException {
		// A null ticket is reported as IllegalArgumentException, not as TicketEncodingException.
		if (null == ticket) {
			throw new IllegalArgumentException("ticket null");
		}

		try {
			// Any exception, including a TicketEncodingException from encodeAsByteArray, is
			// wrapped in a new TicketEncodingException, so callers find the original exception as
			// the cause.
			return Base64.encodeBase64String(encodeAsByteArray(ticket, urlEncodingScheme));
		} catch (final Exception e) {
			throw new TicketEncodingException("Exception while base64 encoding the bytes of the encoded ticket.", e);
		}
	}

	/**
	 * Get (only) the non-cryptographic part (i.e., the key-value pairs) of the ticket.
	 *
	 * @param t
	 *            the ticket
	 * @param urlEncodingScheme
	 *            the name of the URL-encoding to apply
	 * 
	 * @return string representation of the plain ticket, i.e., without any timestamp, signature or encryption.
	 */
	protected String getPlainStringEncoding(final Ticket t, final String urlEncodingScheme) {
		final StringBuilder res = new StringBuilder(100);
		// No separator is inserted between entries, so each KeyMultiValue encoding must mark its
		// own end. PlainBase64TicketDecoder splits the text again using each element's
		// consumed-character count.
		for (final Map.Entry<String, KeyMultiValue> entry : t.entrySet()) {
			res.append(entry.getValue().getEncoded(urlEncodingScheme));
		}
		return res.toString();
	}

	/**
	 * Get the byte array representation of a ticket encoded with the specified {@link TicketEncoder} instance.
	 *
	 * @param ticket
	 *            the ticket to encode
	 * @param urlEncodingScheme
	 *            the name of the URL-encoding to apply
	 * 
	 * @return the byte array representation
	 * 
	 * @throws TicketEncodingException
	 *             if an exception occurred during ticket encoding
	 */
	public abstract byte[] encodeAsByteArray(Ticket ticket, final String urlEncodingScheme)
			throws TicketEncodingException;

}
