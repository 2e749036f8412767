/*
 * Turns a base-64 ticket string into a Ticket. decode checks the input, base-64 decodes it, undoes
 * GZIP compression when present, and passes the bytes to the subclass's decodeFromByteArray.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *{@link TicketDecoder} implementation that uses BASE64 string encoding.
 */
public abstract class AbstractBase64TicketDecoder implements TicketDecoder {

	/**
	 * {@inheritDoc}. BASE-64 decoding is performed first, then the byte array is passed to the generic {@link
	 * #decodeFromByteArray(byte[], String)} method.
	 */
	@Override
	public Ticket decode(final String ticketString, final String urlEncodingScheme) throws TicketEncodingException {

		if (StringUtils.isBlank(ticketString)) {
			throw new TicketEncodingException("ticket string null or empty");
		}

		byte[] ticketBytes;
		try {
			ticketBytes = Base64.decodeBase64(ticketString);
		} catch (final Exception e) {
			throw new TicketEncodingException("base-64 decoding of ticket string failed", e);
		}

		// Bytes without a GZIP header, including ciphertext, pass through unchanged, so compressed
		// and uncompressed tickets share this path.
		ticketBytes = ByteUtils.gzipDecompress(ticketBytes);

		// Checked after decompression, so both an empty base-64 result and an empty decompressed
		// payload are rejected.
		if (ArrayUtils.isEmpty(ticketBytes)) {
			throw new TicketEncodingException("decoded ticket string empty");
		}
		return decodeFromByteArray(ticketBytes, urlEncodingScheme);
	}

	public abstract Ticket decodeFromByteArray(byte[] ticketBytes, String urlEncodingScheme)
			throws TicketEncodingException;
}
