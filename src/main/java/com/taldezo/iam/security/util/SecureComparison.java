package com.taldezo.iam.security.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * This class provides security relevant re-implementations of standard Java or Guava functions.
 *
 */
public final class SecureComparison {

    private SecureComparison() {
        // utility class
    }

    /**
     * Checks equality in order to match a supplied MAC. The UTF-8 encodings of the strings are compared in timing-safe manner.
     * <p>
     * The lengths of the values are not protected.
     *
     * @param value
     *            value for computation of MAC
     * @param other
     *            MAC to match
     * @return {@code true} iff {@code other} equals to {@code value}
     *
     * @see MessageDigest#isEqual(byte[], byte[])
     */
    public static boolean isEqual(String value, String other) {
        // Null strings throw NullPointerException. other is passed first, so timing depends on its
        // length only.
        return isEqual(utf8(other), utf8(value));
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @see MessageDigest#isEqual(byte[], byte[])
     */
    public static boolean isEqual(byte[] value, byte[] other) {
        // Runs in time that depends on the first array's length, not on where bytes differ;
        // different lengths give false.
        return MessageDigest.isEqual(value, other);
    }

}
