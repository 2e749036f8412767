package com.taldezo.iam.security.util.crypto.random;

import com.taldezo.iam.security.util.SeededSecureRandom;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.random.RandomGenerator;
import java.util.stream.IntStream;

public final class AlphanumericRandomStringGenerator {

	public static final String FULL_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final String BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	private static final char[] FULL_ALPHABET_CHARS = FULL_ALPHABET.toCharArray();
	private static final char[] BASE58_ALPHABET_CHARS = BASE58_ALPHABET.toCharArray();

	/**
	 * Generates a string of random alphanumeric characters (ASCII lower and uppercase letters and decimal digits)
	 * with a cryptographically strong PRNG.
	 *
	 * @param length the length of the string to generate
	 * @return the random string
	 */
	public static String generateAlphanumericRandomString(int length) {
		return generateRandomString(length, FULL_ALPHABET_CHARS, SeededSecureRandom.getInstance());
	}

	/**
	 * Generates a string of random alphanumeric characters (ASCII lower and uppercase letters and decimal digits)
	 * with a PRNG you provide.
	 */
	public static String generateAlphanumericRandomString(int length, RandomGenerator random) {
		return generateRandomString(length, FULL_ALPHABET_CHARS, random);
	}

	/**
	 * Generates a random alphanumeric string (using the Base58 alphabet) without character ambiguity,
	 * with a cryptographically strong PRNG.
	 *
	 * @param length the length of the string to generate
	 * @return the random string
	 */
	public static String generateHumanSafeAlphanumericRandomString(final int length) {
		return generateRandomString(length, BASE58_ALPHABET_CHARS, SeededSecureRandom.getInstance());
	}

	private static String generateRandomString(final int length, char[] alphabet, RandomGenerator random) {
		// Each index is uniform in [0, alphabet.length); a length of 0 gives an empty string, a
		// negative one throws IllegalArgumentException.
		final IntStream ints = random.ints(length, 0, alphabet.length);
		final char[] chars = new char[length];
		// The lambda cannot assign a local int, so the write position is held in an AtomicInteger.
		final AtomicInteger i = new AtomicInteger();
		ints.forEach(index -> chars[i.getAndIncrement()] = alphabet[index]);
		return new String(chars);
	}

	/**
	 * Returns true if the given string contains only characters in {@link #FULL_ALPHABET} set.
	 *
	 * @param randomString to check
	 * @return true if the given string contains only characters in {@link #FULL_ALPHABET} set, false otherwise
	 */
	public static boolean isValidAlphanumericRandomString(String randomString) {
		// An empty string returns true and a null one throws; any character outside the 62 listed
		// returns false.
		return randomString.codePoints()
						   .allMatch(codePoint -> FULL_ALPHABET
								   .contains(Character.toString(codePoint)));
	}

	private AlphanumericRandomStringGenerator() {
		// Static utility only; also fails if the constructor is reached through reflection.
		throw new AssertionError();
	}
}
