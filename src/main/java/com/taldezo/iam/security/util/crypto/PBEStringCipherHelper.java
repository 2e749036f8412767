/*
 * Encrypts strings with one shared password-based cipher: plaintext is encoded as UTF-8,
 * encrypted, Base64-encoded and prefixed with the marker, while decrypt reverses this only for
 * prefixed input and passes any other string through.
 */
package com.taldezo.iam.security.util.crypto;

import com.google.common.base.Preconditions;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

/**
 * Encryption of strings.
 *
 * <p>Encrypted strings carry a prefix, so that they can be recognized as such.
 */
public final class PBEStringCipherHelper {

	/**
	 * Decrypt treats any string with this prefix as encrypted, so changing it would let earlier
	 * stored values pass through undecrypted.
	 */
	public static final String ENCRYPTED_PREFIX = "[ENC:SHA1/AES]";

	private static final Charset ENCODING = StandardCharsets.UTF_8;
	private static final PBEWithSHA1andAES CIPHER = PBEWithSHA1andAES.createStaticCipher(PBEWithSHA1andAES.DEFAULT_MAX_KDF_ITERATIONS);

	private PBEStringCipherHelper() {
	}

	public static String encrypt(String plaintext, char[] password) throws EncryptionException {
		Objects.requireNonNull(plaintext);
		Objects.requireNonNull(password);
		// An empty password array is rejected with IllegalArgumentException.
		Preconditions.checkArgument(password.length > 0);

		byte[] cipherBytes = CIPHER.encrypt(new String(password), plaintext.getBytes(ENCODING));
		return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(cipherBytes);
	}

	public static String decrypt(String ciphertext, char[] password) throws DecryptionException {
		Objects.requireNonNull(ciphertext);
		Objects.requireNonNull(password);
		Preconditions.checkArgument(password.length > 0);

		if (isEncryptedString(ciphertext)) {
			// A prefixed value whose remainder is not valid Base64 throws IllegalArgumentException
			// here, not DecryptionException.
			byte[] cipherBytes = Base64.getDecoder().decode(removeEncryptedPrefix(ciphertext));
			byte[] plainBytes = CIPHER.decrypt(new String(password), cipherBytes);
			return new String(plainBytes, ENCODING);
		} else {
			// Unprefixed input comes back unchanged, e.g. "secret" returns "secret".
			return ciphertext;
		}
	}

	private static String removeEncryptedPrefix(String ciphertext) {
		if (ciphertext.startsWith(ENCRYPTED_PREFIX)) {
			return ciphertext.substring(ENCRYPTED_PREFIX.length());
		} else {
			return ciphertext;
		}
	}

	private static boolean isEncryptedString(String ciphertext) {
		return ciphertext.startsWith(ENCRYPTED_PREFIX);
	}
}
