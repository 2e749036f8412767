package com.taldezo.iam.security.util.crypto.random;

import com.taldezo.iam.security.util.SeededSecureRandom;

import java.security.SecureRandom;

/**
 * This class uses an alphabet of letters and digits without easily confused
 * characters (l, o, I, O, 0, 1), plus the underscore.
 */
public final class SecurePasswordGenerator implements PasswordGenerator {
	/**
	 * 57 characters: 24 lowercase, 24 uppercase, eight digits and the underscore.
	 */
	private static final String ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789_";
	private static final SecureRandom PRNG = SeededSecureRandom.getInstance();

	/**
	 * Get a secure randomly generated password
	 *
	 * @param passwordLength the password length you want to generate
	 * @return the randomly generated password
	 */
	@Override
	public String generatePassword(int passwordLength) {
		// Zero gives an empty password; a negative length throws when the builder is sized.
		final StringBuilder res = new StringBuilder(passwordLength);
		for (int i = 0; i < passwordLength; i++) {
			res.append(getRandomChar());
		}
		return res.toString();
	}

	private static char getRandomChar() {
		return ALPHABET.charAt(PRNG.nextInt(ALPHABET.length()));
	}
}
