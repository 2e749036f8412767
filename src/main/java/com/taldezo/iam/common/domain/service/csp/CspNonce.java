/*
 * Holds one random Content-Security-Policy nonce that can only be created through the static
 * factory. The factory fills 32 bytes from a shared static random source and encodes them as
 * URL-safe Base64. Equality and hash code compare the encoded string.
 */
package com.taldezo.iam.common.domain.service.csp;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.security.util.SeededSecureRandom;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class CspNonce {

	private static final SeededSecureRandom RANDOM = SeededSecureRandom.getInstance();
	/**
	 * 32 bytes give 256 random bits per nonce.
	 */
	private static final int TOKEN_LENGTH_IN_BYTES = 32;

	String nonce;

	@NonNull
	public static CspNonce generateCspNonce() {
		byte[] random = new byte[TOKEN_LENGTH_IN_BYTES];
		RANDOM.nextBytes(random);
		return new CspNonce(Base64Util.encodeUrlSafeToString(random, true));
	}

}
