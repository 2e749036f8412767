/*
 * Shrinks the plain ticket bytes with GZIP before the inherited encode base-64 encodes them.
 * AbstractBase64TicketDecoder.decode undoes this for every decoder that inherits it, because it
 * decompresses whenever the GZIP header is present.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * @see PlainBase64TicketEncoder
 */

@Plugin(description = "Encodes the ticket using GZIP and base-64."
		+ "<p>The keys/values in the ticket are encoded as described in <class>KeyMultiValue</class>. "
		+ "The expiry date is then appended (see below) and the resulting byte array is base-64 encoded. "
		+ "Thus, there is <b>no cryptographic protection</b> in place! </p>"
		+ "<p>Example:<br/>\"medusaID=1234;uname=smith;roles=customer,employee;name1=value1;name2=value2;\"</p>"
		+ "<p>The ticket string (as above) is interpreted as byte array (ASCII encoding) from here on. "
		+ "The expiry date is appended to the ticket string: The milliseconds since midnight 01.01.1970 "
		+ "appended as 64 bit signed integer (MSB first).</p>")

@Builder
@NoArgsConstructor
public class GzipBase64TicketEncoder extends PlainBase64TicketEncoder {

	@Override
	public byte[] encodeAsByteArray(final Ticket ticket, final String urlEncodingScheme) throws TicketEncodingException {
		// gzipCompress returns the uncompressed bytes when compression does not shrink them, so
		// the output is not always GZIP data; decoding handles both cases.
		return ByteUtils.gzipCompress(super.encodeAsByteArray(ticket, urlEncodingScheme));
	}
}
