package com.taldezo.iam.common.api.domain.model.binary;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents arbitrary sequence of bytes.
 *
 * <p>Instances of this class are immutable.</p>
 */
@EqualsAndHashCode
public final class ByteSequence {

	private static final ELogger LOG = ELoggerFactory.getLogger(ByteSequence.class);

	/**
	 * Base64URL encoder, which doesn't add padding characters.
	 */
	private static final Base64.Encoder BASE64URL_ENCODER = Base64.getUrlEncoder().withoutPadding();

	/**
	 * Base64URL decoder, which also accepts input without padding characters.
	 */
	private static final Base64.Decoder BASE64URL_DECODER = Base64.getUrlDecoder();

	private static final int MAX_NUMBER_OF_CHARACTERS_FOR_LOGGING = 30;

	private static final String TRUNCATED_SYMBOL = "...";

	private static final HashFunction SHA_512 = Hashing.sha512();

	private static final BaseEncoding HEXADECIMAL_ENCODING = BaseEncoding.base16().lowerCase();

	private final byte[] decodedBytes;
	private final String base64Url;

	/**
	 * @param decodedBytes the decoded bytes of this byte sequence. It is copied, so any changes to this array later do not affect this object.
	 */
	private ByteSequence(@NonNull byte[] decodedBytes) {
		// The array is copied before encoding, so the cached Base64URL string always matches the
		// stored bytes.
		this.decodedBytes = Arrays.copyOf(decodedBytes, decodedBytes.length);
		this.base64Url = BASE64URL_ENCODER.encodeToString(this.decodedBytes);
	}

	public static ByteSequence byteSequence(byte[] decodedBytes) {
		return new ByteSequence(decodedBytes);
	}

	/**
	 * @param base64Url the original Base64URL + optionally padded string (must be in the base64url alphabet; see RFC 4648, Table 2)
	 * @return the byte sequence represented by the given string or an empty {@code Optional} if the string is malformed
	 */
	public static Optional<ByteSequence> fromBase64Url(String base64Url) {
		try {
			// Padded and unpadded input both decode, but the stored string is always re-encoded
			// without padding.
			return Optional.of(new ByteSequence(BASE64URL_DECODER.decode(base64Url)));
		} catch (IllegalArgumentException e) {
			LOG.debug(String.format("The string is not properly Base64URL encoded. Cause: %s", e.getMessage()));
			return Optional.empty();
		}
	}

	/**
	 * @return Base64URL representation of this byte sequence
	 */
	public String base64Url() {
		return base64Url;
	}

	/**
	 * @param maxNumberOfCharacters maximum number of characters returned
	 * @return Base64URL representation of this byte sequence cut to the given maximum length, if necessary; ellipses "..." added in case the string is truncated
	 */
	public String base64UrlTruncated(int maxNumberOfCharacters) {
		if (base64Url.length() <= maxNumberOfCharacters) {
			return base64Url;
		}

		// When the limit leaves no room for the ellipsis, the string is cut without it; a limit of
		// 3 on a 10-character string returns its first 3 characters.
		if (maxNumberOfCharacters <= TRUNCATED_SYMBOL.length()) {
			return StringUtils.truncate(base64Url, maxNumberOfCharacters);
		}

		// For example, 40 characters with a limit of 30 give 27 characters plus "...", 30 in
		// total.
		return StringUtils.truncate(base64Url, maxNumberOfCharacters - TRUNCATED_SYMBOL.length()) + TRUNCATED_SYMBOL;
	}


	/**
	 * @return Base64URL representation of this byte sequence, cut to {@value #MAX_NUMBER_OF_CHARACTERS_FOR_LOGGING} characters, if necessary; ellipses "..." added in case the string is truncated
	 */
	public String base64UrlTruncated() {
		return base64UrlTruncated(MAX_NUMBER_OF_CHARACTERS_FOR_LOGGING);
	}

	/**
	 * @return the reconstructed byte array (copy)
	 */
	public byte[] bytes() {
		// A fresh copy is returned on each call, so callers cannot change this instance.
		return Arrays.copyOf(decodedBytes, decodedBytes.length);
	}

	/**
	 * @return SHA-512 hash of the byte array
	 */
	public ByteSequence sha512() {
		// The result is always 64 bytes long.
		return byteSequence(SHA_512.hashBytes(bytes()).asBytes());
	}

	/**
	 * @return hexadecimal (base16) representation of this byte sequence
	 */
	public String hex() {
		return HEXADECIMAL_ENCODING.encode(decodedBytes);
	}

	/**
	 * @return the number of bytes
	 */
	public int length() {
		return decodedBytes.length;
	}

	@Override
	public String toString() {
		// The string is truncated to 30 characters so that logging never prints whole large
		// values.
		return base64UrlTruncated();
	}

}
