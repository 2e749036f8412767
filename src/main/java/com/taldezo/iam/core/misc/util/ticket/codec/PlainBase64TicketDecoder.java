/*
 * Parses the plain ticket layout: key-multivalue text followed by an 8-byte big-endian expiry in
 * milliseconds since the epoch. decodeFromByteArray splits off this trailer and builds the Ticket
 * with that expiry. parseKeyMultiValueString then fills the Ticket element by element.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * @see PlainBase64TicketEncoder
 */
@Plugin(description = "Decodes the plain ticket without encryption or signature."
		+ "<p>For a description of the encoding see class description of type "
		+ "<class>PlainBase64TicketEncoder</class>.</p>")
@Builder(builderMethodName = "plainBase64TicketDecoderBuilder")
@NoArgsConstructor
public class PlainBase64TicketDecoder extends AbstractBase64TicketDecoder {

	@Override
	public Ticket decodeFromByteArray(final byte[] ticketBytes, final String urlEncodingScheme)
			throws TicketEncodingException {

		// The offset is the length minus 8. For an array shorter than 8 bytes, the length check in
		// bytesToLong therefore cannot fire, and the array access throws
		// ArrayIndexOutOfBoundsException.
		final Instant expiryDate = Instant.ofEpochMilli(ByteUtils.bytesToLong(ticketBytes, ticketBytes.length - 8));
		final Ticket res = new Ticket(expiryDate);

		//we need to discard the expiry timestamp here
		final String kmvString = new String(ticketBytes, 0, ticketBytes.length - 8, StandardCharsets.ISO_8859_1);

		try {
			parseKeyMultiValueString(res, kmvString, urlEncodingScheme);
		} catch (final ParseException e) {
			throw new TicketEncodingException("error parsing the key-multivalue objects", e);
		}

		return res;
	}

	/**
	 * Parse a ticket string and add the elements to the ticket instance.
	 *
	 * @param t
	 *            the ticket instance to add the new KeyMultiValue instances to
	 * @param kmvString
	 *            the key-multivalue string to parse and add to the ticket object
	 * @param urlEncodingScheme
	 *            the name of the URL-encoding to apply to the decoded elements
	 * 
	 * @throws ParseException
	 *             if parsing fails
	 */
	protected static void parseKeyMultiValueString(final Ticket t, final String kmvString,
			final String urlEncodingScheme) throws ParseException {

		// Assertions run only with -ea; without it, a null argument fails later with
		// NullPointerException.
		assert t != null;
		assert kmvString != null;

		// The same buffer is passed on every call, with pos marking where the next element starts.
		// Because the text came from ISO-8859-1, char positions equal byte positions.
		final StringBuffer cs = new StringBuffer(kmvString); // Char sequence
		KeyMultiValue kmv;
		int pos = 0;
		// pos advances only by getNoOfConsumedChars, so progress depends on each parsed element
		// reporting a positive count. An empty string adds no elements.
		while (pos < kmvString.length()) {
			kmv = KeyMultiValue.parseFromString(cs, pos, urlEncodingScheme);
			t.addKeyMultiValue(kmv);
			pos += kmv.getNoOfConsumedChars();
		}
	}
}
