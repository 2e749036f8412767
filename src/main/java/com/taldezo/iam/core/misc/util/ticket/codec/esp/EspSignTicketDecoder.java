/*
 * Checks and unpacks base-64 tickets that carry an RSA signature. The decoded bytes are one
 * indicator byte, then a signature whose length follows from MODULUS, then a body of text ending
 * in 8 expiry bytes. decode checks the layout, verifies the signature over the whole body and
 * checks the expiry. Only then does it parse the text with parseCookieString into user IDs, roles
 * and extra name/value pairs. The verifier is one static Signature shared by all instances:
 * preprocessConfiguration must run before any decode, and every use of the verifier is serialised
 * on VERIFIER_LOCK.
 */
package com.taldezo.iam.core.misc.util.ticket.codec.esp;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketDecoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;

/**
 * Ticket decoder decoding digitally signed tickets with a fix 512-bit RSA public key located in the ticket encoder
 * code.
 * 
 * <p>
 * <b>Note:</b>In order for the encoder to be compliant with legacy code, the encoding of the ticket information is
 * not straight forward and not like in the other ticket encoders.
 * </p>
 * <p>
 * Use the ticket encoder <class>EspSignTicketEncoder</class> to encode tickets to be decoded by this decoder.
 * </p>
 * 
 */
@Plugin(description = "Ticket decoder decoding digitally signed tickets with a fix 512-bit RSA public key located "
		+ "in the ticket encoder code."
		+ "<p><b>Note:</b>In order for the encoder to be compliant with legacy code, the encoding of the ticket "
		+ "information is not straight forward and not like in the other ticket encoders.</p>"
		+ "<p>Use the ticket encoder <class>EspSignTicketEncoder</class> to encode tickets to be decoded by this "
		+ "decoder.</p>")
@Builder
@NoArgsConstructor
public class EspSignTicketDecoder implements TicketDecoder {

	private static final ELogger LOG = ELoggerFactory.getLogger(EspSignTicketDecoder.class);

	// Configuration
	public static final Charset URL_ENCODING = StandardCharsets.UTF_8;
	/**
	 * This value is required in the first decoded byte; any other value is rejected before the
	 * signature is looked at.
	 */
	public static final byte SIGN_COOKIE_ENCODING = 1;
	public static final String USER_IDS_SECTION = "userids:";
	public static final String ROLES_SECTION = "roles:";
	public static final char END_OF_SECTION_TOKEN = ';';
	public static final String SEPARATION_TOKEN = ",";

	/**
	 * Cookie keys are matched exactly. Only this key is renamed, to USERNAME_KEY_IN_TICKET, when
	 * it is copied into the ticket.
	 */
	public static final String USERNAME_KEY_IN_COOKIE = "eServiceUser";
	public static final String GSID_KEY_IN_COOKIE = "EAAS_GSID";
	public static final String DN_IN_COOKIE = "DISTINGUISHED_NAME";
	public static final String AUTH_METHOD_KEY_IN_COOKIE = "AUTH_METHOD";
	public static final String USERNAME_KEY_IN_TICKET = "username";
	public static final String GSID_KEY_IN_TICKET = "EAAS_GSID";
	public static final String DN_KEY_IN_TICKET = "DISTINGUISHED_NAME";
	public static final String AUTH_METHOD_KEY_IN_TICKET = "AUTH_METHOD";
	public static final String ROLES_KEY_IN_TICKET = "roles";

	// The modulus of the public RSA key used to verify the signature on the cookie
	static final byte[] MODULUS = new byte[] { //
			0x00, (byte) 0xca, (byte) 0x98, 0x26, (byte) 0xba, 0x06, (byte) 0xd8, 0x38, // 8
			0x10, (byte) 0x81, (byte) 0xe4, 0x08, 0x71, 0x4d, (byte) 0xea, (byte) 0x92, // 16
			0x01, 0x03, (byte) 0xb1, 0x39, (byte) 0x9d, (byte) 0x8e, 0x1f, (byte) 0xa2, // 24
			(byte) 0xab, (byte) 0xc2, (byte) 0x8c, 0x2b, (byte) 0x92, 0x27, (byte) 0xe4, (byte) 0xe4, // 32
			0x25, 0x15, (byte) 0x90, 0x27, (byte) 0xa0, 0x7b, (byte) 0x82, (byte) 0xe5, // 40
			0x20, 0x2d, (byte) 0xb2, 0x04, 0x5d, (byte) 0x8d, 0x75, (byte) 0xfb, // 48
			0x37, (byte) 0xdf, 0x5d, 0x4a, (byte) 0xc5, 0x2e, (byte) 0x8f, (byte) 0xe8, // 56
			0x37, 0x0a, 0x65, (byte) 0x9f, (byte) 0xf1, 0x4e, 0x61, 0x5f, // 64
			0x1b };

	private static final byte[] PUBLIC_EXPONENT = new byte[] { (byte) 0x01, 0x00, 0x01 };

	/** The lock protecting the {@link #verifier} */
	private static final Object VERIFIER_LOCK = new Object();

	/** The signature used for verifying ticket's signatures */
	private static Signature verifier;

	/**
	 * The signature is verified before any body byte is interpreted, so neither the expiry nor the
	 * text is used unless verification succeeds.
	 */
	@Override
	public Ticket decode(String ticketString, String urlEncodingScheme) throws TicketEncodingException {

		byte[] cookieBytes = Base64.decodeBase64(ticketString);

		// first byte must contain the cookie encoding indicator, followed by the signature and the body
		if (cookieBytes.length < 1 + getSignatureLength() + 8) {
			// With a signature length of 64, the minimum is 1 + 64 + 8 = 73 bytes. That covers the
			// indicator, the signature and the 8 expiry bytes, so the body text itself may be
			// empty.
			throw new TicketEncodingException("value too short after URL-decoding and base-64-decoding");
		}
		if (cookieBytes[0] != SIGN_COOKIE_ENCODING) {
			throw new TicketEncodingException("Wrong cookie encoding indicator. Expected " + SIGN_COOKIE_ENCODING
					+ " but got " + cookieBytes[0]);
		}

		// The body is everything after the indicator and the signature. For example, a 100-byte
		// cookie gives 100 - 1 - 64 = 35 body bytes: 27 bytes of text followed by the 8 expiry
		// bytes.
		byte[] bodyBytes = new byte[cookieBytes.length - 1 - getSignatureLength()];
		System.arraycopy(cookieBytes, 1 + getSignatureLength(), bodyBytes, 0, bodyBytes.length);

		// Verify signature
		byte[] signature = new byte[getSignatureLength()];
		System.arraycopy(cookieBytes, 1, signature, 0, signature.length);

		try {
			if (isSignatureValid(bodyBytes, 0, bodyBytes.length, signature) == false) {
				// This is thrown inside the try so that a false result and a SignatureException
				// raised by the verifier itself are wrapped the same way.
				throw new SignatureException("could not verify signature on authentication cookie");
			}
		} catch (SignatureException e) {
			throw new TicketEncodingException(
					"Error while verifying digital signature (" + e.getMessage() + ")", e);
		}
		// signature valid

		// the last 8 bytes of the body hold the expiry date
		Instant expiry = Instant.ofEpochMilli(bytesToLong(bodyBytes, bodyBytes.length - 8));
		// The expiry was read big-endian from the last 8 body bytes. Those bytes lie inside the
		// verified range, so the expiry is part of the signed data.
		if (expiry.isBefore(Instant.now())) {
			throw new TicketEncodingException("Authentication ticket expired on " + Date.from(expiry));
		}

		// parse the original cookie string in order to extract user IDs and roles
		String decodedCookieString = new String(bodyBytes, 0, bodyBytes.length - 8, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 gives one char per byte, so the text is exactly the body minus its 8 expiry
		// bytes. It is parsed into a ticket that already carries the verified expiry.
		Ticket res = new Ticket(expiry);
		try {
			parseCookieString(res, decodedCookieString);
		} catch (ParseException e) {
			throw new TicketEncodingException("Error while parsing the encoded cookie string (" + e.getMessage() + ")",
					e);
		}

		return res;

	}

	/** Parse the cookie string produced by the cookie factory and add the information to the ticket.
	 * 
	 * @param ticket
	 *            the ticket to add the information to
	 * @param ticketString
	 *            the string to be parsed
	 * @throws ParseException
	 *             in case of a problem parsing the cookie string */
	private static void parseCookieString(Ticket ticket, String ticketString) throws ParseException {

		// The expected layout has three sections. First comes an optional "userids:k=v,k=v;"
		// section, then a mandatory "roles:r1,r2;" section, then an optional trailing "n=v,n=v;"
		// section. Each section ends at the first ';' after its tag.
		if (ticket == null) {
			throw new IllegalArgumentException("ticket is null");
		}
		if (ticketString == null) {
			throw new IllegalArgumentException("ticket string is null");
		}

		int pos = 0;

		// First is the string for user ids
		final int userIDsTokenPos = ticketString.indexOf(USER_IDS_SECTION);
		// The user IDs tag is searched anywhere in the string. If it is absent, pos stays 0 and
		// parsing continues with the roles.
		if (userIDsTokenPos >= 0) {
			// Extract string with user ids
			pos = userIDsTokenPos + USER_IDS_SECTION.length();
			int endOfUserIdsPos = ticketString.indexOf(END_OF_SECTION_TOKEN, pos);
			if (endOfUserIdsPos < 0) {
				throw new ParseException(
						"Token ending the user ids not found: \"" + END_OF_SECTION_TOKEN + "\"", pos);
			}
			String userIdSection = ticketString.substring(pos, endOfUserIdsPos);

			// Extract user id name-value pair(s), extract name and value and add to ticket
			StringTokenizer st = new StringTokenizer(userIdSection, ",");
			// StringTokenizer drops empty tokens, so "a=1,,b=2" yields two pairs. Each pair splits
			// at its first '=', so a value may itself contain '='.
			while (st.hasMoreTokens()) {
				// Get name-value pair
				String nameValuePair = st.nextToken();

				// Extract name and value
				int equalsPos = nameValuePair.indexOf('=');
				if (equalsPos < 0) {
					LOG.debug("Expected \"<name>=<value>\" in string \"" + nameValuePair + "\"");
					// The reported error offset is the start of the section, not the start of the
					// faulty pair.
					throw new ParseException("Expected \"<name>=<value>\"", pos);
				}
				String key = nameValuePair.substring(0, equalsPos);
				String value = nameValuePair.substring(equalsPos + 1);

				// The username key is compared before URL-decoding and stored under
				// USERNAME_KEY_IN_TICKET. All other keys, and every value, are URL-decoded.
				if (USERNAME_KEY_IN_COOKIE.equals(key)) {
					ticket.addKeyMultiValue(new KeyMultiValue(USERNAME_KEY_IN_TICKET, urlDecode(value)));
				} else {
					ticket.addKeyMultiValue(new KeyMultiValue(urlDecode(key), urlDecode(value)));
				}
			}
		}

		// Now for the string with the roles
		final int rolesTokenPos = ticketString.indexOf(ROLES_SECTION);
		// The roles section is mandatory, so a string without it fails even when user IDs were
		// parsed.
		if (rolesTokenPos < 0) {
			throw new ParseException("Expected token \"" + ROLES_SECTION + '"', pos);
		}
		// Extract string with roles
		pos = rolesTokenPos + ROLES_SECTION.length();
		int endOfRolesPos = ticketString.indexOf(END_OF_SECTION_TOKEN, pos);
		if (endOfRolesPos < 0) {
			throw new ParseException(
					"Token ending the roles not found: \"" + END_OF_SECTION_TOKEN + "\"", pos);
		}
		String rolesSection = ticketString.substring(pos, endOfRolesPos);

		StringTokenizer st = new StringTokenizer(rolesSection, SEPARATION_TOKEN);
		List<String> roles = new ArrayList<>();
		while (st.hasMoreTokens()) {
			// Each token is a role name
			roles.add(urlDecode(st.nextToken()));
		}
		// All roles go into one multi-valued entry; "roles:;" gives an empty array rather than no
		// entry at all.
		ticket.addKeyMultiValue(new KeyMultiValue(ROLES_KEY_IN_TICKET, roles.toArray(String[]::new)));

		// End of roles
		pos = ticketString.indexOf(END_OF_SECTION_TOKEN, pos);
		// The indexOf call finds the same ';' as endOfRolesPos, and this increment moves past it
		// to where the optional trailing section would start.
		pos++;

		// Now extract name-value pairs if there are any
		if (pos < ticketString.length() - 1) {
			// Trailing pairs are parsed only if at least two characters follow the roles ';'. For
			// "roles:a;" (length 8), pos is 8 and nothing is parsed. For "roles:a;x=1;" (length
			// 12), 8 < 11 holds and "x=1" is parsed. This section must end with its own ';', and
			// any text after that ';' is ignored.
			int endOfNvPos = ticketString.indexOf(END_OF_SECTION_TOKEN, pos);
			if (endOfNvPos < 0) {
				throw new ParseException(
						"Token ending the name/values not found: \"" + END_OF_SECTION_TOKEN + "\"", pos);
			}
			String nvSection = ticketString.substring(pos, endOfNvPos);

			// Extract name-value pair(s), extract name and value and add to ticket
			st = new StringTokenizer(nvSection, SEPARATION_TOKEN);
			while (st.hasMoreTokens()) {
				// Get name-value pair
				String nvPair = st.nextToken();

				// Extract name and value
				int equalsPos = nvPair.indexOf('=');
				if (equalsPos < 0) {
					LOG.debug("Expected \"<name>=<value>\" in string \"" + nvPair + "\"");
					throw new ParseException("Expected \"<name>=<value>\"", pos);
				}
				String key = nvPair.substring(0, equalsPos);
				String value = nvPair.substring(equalsPos + 1);

				ticket.addKeyMultiValue(new KeyMultiValue(urlDecode(key), urlDecode(value)));
			}
		}
	}

	// Pre-process the configuration after it has been activated
	@AfterConfigActivation
	void preprocessConfiguration() throws InitializeException {

		// The verifier must be built here before the first decode. Until an instance has done so,
		// the static verifier is null and verification fails with a NullPointerException.
		initKeys();
	}

	/** Initializes the RSA key used to verify the signature of the cookie.
	 * 
	 * @throws InitializeException
	 *             in case of a problem loading the key */
	private void initKeys() throws InitializeException {

		// BigInteger(byte[]) reads each array as a big-endian two's-complement number.
		BigInteger modulus = new BigInteger(MODULUS);
		BigInteger exponent = new BigInteger(PUBLIC_EXPONENT);

		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, exponent);
		try {
			// Key creation and installing the verifier run under the same lock that
			// isSignatureValid holds. A concurrent decode therefore never sees a verifier that has
			// been replaced but not yet initialised. A later activation replaces the verifier for
			// all instances.
			synchronized (VERIFIER_LOCK) {
				RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(pubKeySpec);

				verifier = Signature.getInstance("SHA1withRSA");
				verifier.initVerify(publicKey);
			}
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException e) {
			// Any failure to build the key or the algorithm fails activation here, rather than
			// surfacing later in decode.
			throw new InitializeException(
					"Error initializing RSA verifier (" + e.getMessage() + ")", e);
		}
	}

	/** Return the URL-decoded version of the specified string.
	 * 
	 * @param s
	 *            the string to be decoded
	 * @return the URL-decoded version of the specified string
	 * @throws IllegalArgumentException
	 *             if s is null */
	protected static String urlDecode(String s) {

		if (s == null) {
			throw new IllegalArgumentException("s is null");
		}
		// This always decodes with URL_ENCODING, that is UTF-8.
		return UrlUtils.urlDecode(s, URL_ENCODING);
	}

	/** Method to access the length of the signature.
	 * <p>
	 * The length is given in bytes and is derived from the length of the modulus, rounded down to a multiple of 8.
	 * </p>
	 * 
	 * @return the length of the signature
	 */
	protected static int getSignatureLength() {

		// Integer division rounds down, so the 65-byte MODULUS gives 65 / 8 * 8 = 64. decode uses
		// this value both for its minimum length and for slicing out the signature and the body.
		return MODULUS.length / 8 * 8;
	}

	/** Checks the given signature. The verifier really must be initialized when this method is invoked.
	 * 
	 * @param buffer
	 *            buffer containing the data which to verify
	 * @param offset
	 *            the start offset in input of the data
	 * @param length
	 *            the number of bytes to check
	 * @param signature
	 *            the signature
	 * @return true if the signature matches, false if not
	 * @throws SignatureException
	 *             if an internal error occurs (like an invalid signature was found)
	 * @throws IllegalArgumentException
	 *             if there is problem with the parameters (e.g. array too short) */
	private boolean isSignatureValid(byte[] buffer, int offset, int length, byte[] signature)
			throws SignatureException {

		if (buffer == null) {
			throw new IllegalArgumentException("input is null");
		}
		if (signature == null) {
			throw new IllegalArgumentException("signature is null");
		}
		if (offset < 0) {
			throw new IllegalArgumentException("offset is negative");
		}
		if (length < 0) {
			throw new IllegalArgumentException("length is negative");
		}

		boolean verify;
		// Signature is stateful: update feeds in the data, and verify checks it and resets the
		// object for the next check. Both calls must run under one lock, or concurrent decodes
		// would mix their bytes.
		synchronized (VERIFIER_LOCK) {
			verifier.update(buffer, offset, length);
			verify = verifier.verify(signature);
		}

		return verify;
	}

	/** Reads a 64 bit signed integer (MSB first) from the given byte array.
	 * 
	 * @param bytes
	 *            the byte array to read from
	 * @param offset
	 *            the position of the first of the 8 bytes
	 * @return the read value
	 * @throws IllegalArgumentException
	 *             if the array is null or too short */
	public static long bytesToLong(byte[] bytes, int offset) {

		if (bytes == null) {
			throw new IllegalArgumentException("input byte array is null");
		}
		// This requires 8 bytes starting at offset. decode passes an offset of length - 8, so the
		// check always holds there.
		if (bytes.length < offset + 8) {
			throw new IllegalArgumentException("byte array is too short or offset too large");
		}
		int bitsInAByte = 8;
		// Each byte is masked to 0..255 before shifting so that negative bytes do not sign-extend.
		// For example, 0x80 contributes 128, not -128, and the bytes 00 00 00 00 00 00 01 00 yield
		// 256.
		return (bytes[offset + 0] & 0xffL) << 56 | (bytes[offset + 1] & 0xffL) << 48 | (bytes[offset + 2] & 0xffL) << 40
				| (bytes[offset + 3] & 0xffL) << 32 | (bytes[offset + 4] & 0xffL) << 24
				| (bytes[offset + 5] & 0xffL) << 16 | (bytes[offset + 6] & 0xffL) << 8
				| (bytes[offset + 7] & 0xffL) << 0;
	}

}
