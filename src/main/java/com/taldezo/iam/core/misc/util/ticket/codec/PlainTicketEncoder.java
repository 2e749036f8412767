/*
 * Writes a ticket as plain text by appending the encoded form of each KeyMultiValue, in the order
 * the ticket's entry set returns them. The expiry is not written. Decoding this text with the
 * plain decoder therefore gives a fresh expiry rather than the original one.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

/** Encodes a ticket as a plain string like "name1=value1,value2;name2=value3,value4;"
 * <p>
 * All keys and the individual values are URL-encoded with the character set that is specified within the Identity
 * Propagator that uses this encoder.
 * </p>
 * <p>
 * Does <b>NOT</b> store any expiry date in the ticket!
 * </p>
 */
@Plugin(description = "Encodes a ticket as a plain string like \"name1=value1,value2;name2=value3,value4;\"."
		+ "<p>All keys and the individual values are URL-encoded with the character set that is specified within "
		+ "the Identity Propagator that uses this encoder.</p>"
		+ "<p>Does <b>NOT</b> store any expiry date in the ticket!</p>")
@Builder
@NoArgsConstructor
public class PlainTicketEncoder implements TicketEncoder {

	@Override
	public String encode(Ticket ticket, String urlEncodingScheme) throws TicketEncodingException {

		try {
			final StringBuilder res = new StringBuilder(100);
			// Only the map values are written, not the map keys; an empty ticket yields an empty
			// string.
			for (Map.Entry<String, KeyMultiValue> entry : ticket.entrySet()) {
				res.append(entry.getValue().getEncoded(urlEncodingScheme));
			}
			return res.toString();
		} catch (Exception e) {
			// Any failure, including a runtime exception from getEncoded, surfaces as
			// TicketEncodingException.
			throw new TicketEncodingException("Exception while encoding ticket", e);
		}
	}

}
