/*
 * Makes a copy of a tinyradius access request whose User-Password is PAP-hidden when the packet is
 * encoded. withEncodedPassword copies the identifier, dictionary, auth protocol and attributes
 * into a PapEncodingAccessRequest, which keeps its own copy of the raw password bytes. When
 * tinyradius encodes that copy, it calls encodeRequestAttributes with the shared secret, and the
 * raw attribute is replaced by the hidden one computed from the request authenticator.
 */
package com.taldezo.iam.core.misc.util.radius.wrapper.internal.tinyradius;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.util.RadiusUtil;

/**
 * The User-Password attribute of a prepared request holds the password as raw bytes from the
 * configured charset. tinyradius only hides a password set through setUserPassword, so the copy
 * returned here PAP-encodes those bytes (RFC 2865, 5.2) when the packet is encoded for sending.
 */
final class TinyRadiusPasswordEncoderUtil {

	/**
	 * A password longer than 128 bytes is cut to 128.
	 */
	private static final int MAX_PASSWORD_LENGTH = 128;

	private static final int BLOCK_LENGTH = 16;

	private TinyRadiusPasswordEncoderUtil() {
		// Throws so that even reflection cannot create an instance.
		throw new AssertionError();
	}


	/**
	 * Returns a copy of the request that sends the User-Password encoded with the shared secret and
	 * the request authenticator; the given request keeps its raw attribute. Without a User-Password
	 * the request is returned as it is.
	 */
	static AccessRequest withEncodedPassword(AccessRequest request) {
		final RadiusAttribute passwordAttribute = request.getAttribute(TinyRadiusClient.USER_PASSWORD);
		if (passwordAttribute == null) {
			// The same instance is returned, with no copy made.
			return request;
		}
		// The raw bytes of the existing attribute become the source for every later encoding.
		final AccessRequest encoding = new PapEncodingAccessRequest(passwordAttribute.getAttributeData());
		encoding.setPacketIdentifier(request.getPacketIdentifier());
		encoding.setDictionary(request.getDictionary());
		encoding.setAuthProtocol(request.getAuthProtocol());
		// A new list, so adding to or removing from the copy's attributes leaves the original
		// request's list as it was. The attribute objects themselves are shared.
		final List<RadiusAttribute> attributes = new ArrayList<>(request.getAttributes());
		encoding.setAttributes(attributes);
		return encoding;
	}


	private static final class PapEncodingAccessRequest extends AccessRequest {

		private final byte[] password;

		private PapEncodingAccessRequest(byte[] password) {
			this.password = password.clone();
		}

		/**
		 * Called after the request authenticator is created; encodes from the raw bytes each time,
		 * so encoding the packet again gives no double encoding.
		 */
		@Override
		protected void encodeRequestAttributes(String sharedSecret) {
			// The shared secret is taken as UTF-8 bytes.
			final byte[] encoded = encodePapPassword(password, RadiusUtil.getUtf8Bytes(sharedSecret));
			// Removing before adding leaves exactly one User-Password attribute, however often the
			// packet is encoded.
			removeAttributes(TinyRadiusClient.USER_PASSWORD);
			addAttribute(new RadiusAttribute(TinyRadiusClient.USER_PASSWORD, encoded));
		}

		private byte[] encodePapPassword(byte[] plain, byte[] secret) {
			// Cut to 128 bytes, zero padded to a multiple of 16.
			final int length = Math.min(plain.length, MAX_PASSWORD_LENGTH);
			// Examples: 0 bytes gives 16 (the Math.max floor), 5 gives 16, 16 gives 16, 17 gives
			// 32, and 200 is cut to 128 and gives 128.
			final int paddedLength = Math.max(BLOCK_LENGTH, (length + BLOCK_LENGTH - 1) / BLOCK_LENGTH * BLOCK_LENGTH);
			final byte[] result = new byte[paddedLength];
			// The padding bytes stay zero from the array initialization.
			System.arraycopy(plain, 0, result, 0, length);

			final MessageDigest md5 = getMd5Digest();
			for (int i = 0; i < result.length; i += BLOCK_LENGTH) {
				// b1 = MD5(S + RA), bi = MD5(S + c(i-1))
				md5.reset();
				md5.update(secret);
				if (i == 0) {
					md5.update(getAuthenticator());
				} else {
					// The previous block in result has already been XORed, so each hash chains on
					// the ciphertext, not on the plain text.
					md5.update(result, i - BLOCK_LENGTH, BLOCK_LENGTH);
				}
				final byte[] hash = md5.digest();
				for (int j = 0; j < BLOCK_LENGTH; j++) {
					// XOR is done in place, turning the plain block into ciphertext.
					result[i + j] = (byte) (result[i + j] ^ hash[j]);
				}
			}
			return result;
		}
	}

}
