/*
 * Produces the bytes that a base-64 ticket encoder turns into text. The ticket's plain key/value
 * text comes from getPlainStringEncoding of the AbstractBase64TicketEncoder base and is laid out
 * as single-byte characters. The expiry time is then appended after it. The base-64 step itself is
 * not performed here, and nothing in these bytes is signed or encrypted.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.nio.charset.StandardCharsets;

import lombok.Builder;
import lombok.NoArgsConstructor;

/** Encodes the ticket using base-64.
 * 
 * 
 * <p>
 * The keys/values in the ticket are encoded as configured in the plugin that uses this encoder. The expiry date is
 * then appended <b>as binary</b> (see below) and the resulting byte array is base-64 encoded. Thus, there is
 * <b>no cryptographic protection</b> in place!
 * </p>
 * <p>
 * Example:<br/>
 * "medusaID=1234;uname=smith;roles=customer,employee;name1=value1;name2=value2;<i>[1444838488]</i>"<br />
 * All keys and the individual values are URL-encoded with the character set that is specified within the Identity
 * Propagator. The value in square brackets symbolizes the added timestamp.
 * </p>
 * <p>
 * <b>Important:</b> The expiry date which is appended <b>as binary</b> consists of the milliseconds since
 * midnight of 01.01.1970 and is represented as 64 bit signed integer (MSB first). Please be aware that for the
 * successful decoding of the value, it is important to either use the PlainBase64TicketDecoder plugin or make sure
 * to strip away the last 8 bytes (the added timestamp) of the content, if it is not relevant in your setup.
 * </p>
 *
 */
@Plugin(description = "Encodes the ticket using base-64."
		+ "<p>The keys/values in the ticket are encoded as configured in the plugin that uses this encoder. The "
		+ "expiry date is then appended <b>as binary</b> (see below) and the resulting byte array is base-64 "
		+ "encoded. Thus, there is <b>no cryptographic protection</b> in place! </p>"
		+ "<p>Example:<br/>"
		+ "\"medusaID=1234;uname=smith;roles=customer,employee;name1=value1;name2=value2;<i>[1444838488]</i>\""
		+ "<br />All keys and the individual values are URL-encoded with the character set that is specified "
		+ "within the Identity Propagator. The value in square brackets symbolizes the added timestamp.</p>"
		+ "<p><b>Important:</b> The expiry date which is appended <b>as binary</b> consists of the milliseconds "
		+ "since midnight of 01.01.1970 and is represented as 64 bit signed integer (MSB first). Please be aware "
		+ "that for the successful decoding of the value, it is important to either use the "
		+ "PlainBase64TicketDecoder plugin or make sure to strip away the last 8 bytes (the added timestamp) of "
		+ "the content, if it is not relevant in your setup.</p>")
@Builder(builderMethodName = "plainBase64TicketEncoderBuilder")
@NoArgsConstructor
public class PlainBase64TicketEncoder extends AbstractBase64TicketEncoder {

	/**
	 * The expiry goes after the text rather than inside it, with no separator or length prefix
	 * between the two parts. A reader must therefore split the expiry bytes off the end before it
	 * parses the text.
	 */
	@Override
	public byte[] encodeAsByteArray(Ticket ticket, String urlEncodingScheme) throws TicketEncodingException {
		// ISO-8859-1 maps each char to exactly one byte, so the byte count equals the string
		// length. For example, a 30-character string gives 30 bytes, and the expiry bytes start at
		// index 30. Characters above U+00FF are replaced by '?' here.
		byte[] stringEncoded = getPlainStringEncoding(ticket, urlEncodingScheme)
				.getBytes(StandardCharsets.ISO_8859_1);
		// getTime() gives the expiry as milliseconds since the epoch, and ByteUtils.longToBytes
		// turns that long into the bytes appended after the text. A ticket without an expiry date
		// fails here with a NullPointerException.
		return ByteUtils.concatenate(stringEncoded, ByteUtils.longToBytes(ticket.getExpiryDate().getTime()));
	}

}
