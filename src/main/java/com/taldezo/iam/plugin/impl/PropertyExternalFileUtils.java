/*
 * Recognises and resolves two forms of string property value, each marked by a leading tag. One is
 * a file reference whose value is read from disk. The other is a scrambled value: the UTF-8 bytes
 * XORed with a fixed 32-byte mask and then Base64-encoded. scrambleString and unscrambleString are
 * inverses because the same xor step is applied in both directions.
 */
package com.taldezo.iam.plugin.impl;

import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The two special forms of a string property value: {@value #EXTERNAL_FILE_PREFIX}path, whose value
 * is the (trimmed) content of the file at path, and {@value #SCRAMBLED_PREFIX}text, a value stored
 * scrambled so that it cannot be read at a glance (scrambling is no encryption).
 */
public final class PropertyExternalFileUtils {

	private static final String EXTERNAL_FILE_PREFIX = "[FILE]";
	private static final String SCRAMBLED_PREFIX = "[SCRAMBLED]";

	/**
	 * Computed once when the class loads, from a SHA-256 digest of a constant text, so it is
	 * always 32 bytes and the same on every run. Changing that text would make every stored
	 * scrambled value unreadable.
	 */
	private static final byte[] MASK = mask();

	private PropertyExternalFileUtils() {
	}

	public static boolean isStringInExternalFile(String value) {
		// Leading whitespace is tolerated here, matching the trim in readStringFromExternalFile.
		return value != null && value.trim().startsWith(EXTERNAL_FILE_PREFIX);
	}

	/**
	 * The trimmed content of the file named after the prefix; a relative path is resolved against
	 * the working directory.
	 */
	public static String readStringFromExternalFile(String value) throws IOException {
		// substringAfter cuts at the first occurrence of the tag, so "  [FILE] conf/value.txt "
		// yields the path "conf/value.txt". A missing or unreadable file surfaces as IOException
		// from FileUtils.
		File file = new File(StringUtils.substringAfter(value, EXTERNAL_FILE_PREFIX).trim());
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
	}

	public static boolean isScrambledString(String value) {
		// Unlike the file check, the value is not trimmed, so a value with a leading space is not
		// treated as scrambled.
		return value != null && value.startsWith(SCRAMBLED_PREFIX);
	}

	public static String scrambleString(String value) throws InitializeException {
		if (value == null) {
			throw new InitializeException("Cannot scramble a missing value.");
		}
		return SCRAMBLED_PREFIX + Base64.getEncoder().encodeToString(xor(value.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The plain value of a scrambled value; any other value is returned as it is.
	 */
	public static String unscrambleString(String value) throws InitializeException {
		// Null and plain values pass through unchanged.
		if (!isScrambledString(value)) {
			return value;
		}
		try {
			// The text after the tag is trimmed before decoding. Text that is not valid Base64
			// makes the decoder throw IllegalArgumentException, which becomes InitializeException.
			byte[] scrambled = Base64.getDecoder().decode(value.substring(SCRAMBLED_PREFIX.length()).trim());
			return new String(xor(scrambled), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new InitializeException("Value is not a valid scrambled value.", e);
		}
	}

	private static byte[] xor(byte[] bytes) {
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The mask repeats every 32 bytes, so byte 40 is XORed with mask byte 8; applying this
			// step twice restores the input.
			result[i] = (byte) (bytes[i] ^ MASK[i % MASK.length]);
		}
		return result;
	}

	private static byte[] mask() {
		try {
			// Every Java platform must provide SHA-256, so this catch only satisfies the checked
			// exception.
			return MessageDigest.getInstance("SHA-256").digest("plugin property scrambling".getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
