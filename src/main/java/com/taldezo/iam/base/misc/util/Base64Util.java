/*
 * Thin wrappers over java.util.Base64 for the standard and URL-safe alphabets. The String overload
 * encodes text as UTF-8.
 */
package com.taldezo.iam.base.misc.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding and decoding (RFC 4648), in the standard and the URL-safe alphabet. Decoding
 * accepts input with or without padding and throws {@link IllegalArgumentException} for anything
 * that is not Base64 of the expected alphabet.
 */
public final class Base64Util {

    private Base64Util() {
        throw new AssertionError();
    }

    public static byte[] decode(String base64) {
        // The standard decoder rejects '-' and '_', and the URL-safe decoder rejects '+' and '/',
        // so the caller must pick the matching method.
        return Base64.getDecoder().decode(base64);
    }

    public static byte[] decodeUrlSafe(String base64Url) {
        return Base64.getUrlDecoder().decode(base64Url);
    }

    public static String encodeToString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Encodes the UTF-8 bytes of the given text.
     */
    public static String encodeToString(String text) {
        // Example: "hi" encodes to "aGk=".
        return encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encodeToStringWithoutPadding(byte[] data) {
        // Example: "hi" encodes to "aGk".
        return Base64.getEncoder().withoutPadding().encodeToString(data);
    }

    public static String encodeUrlSafeToString(byte[] data) {
        // Padding is kept by default.
        return encodeUrlSafeToString(data, false);
    }

    /**
     * @param omitPadding {@code true} to leave out the trailing '=' characters
     */
    public static String encodeUrlSafeToString(byte[] data, boolean omitPadding) {
        Base64.Encoder encoder = Base64.getUrlEncoder();
        // Example: "hi" gives "aGk=" or, with omitPadding, "aGk".
        return (omitPadding ? encoder.withoutPadding() : encoder).encodeToString(data);
    }
}
