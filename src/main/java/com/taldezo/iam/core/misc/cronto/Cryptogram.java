package com.taldezo.iam.core.misc.cronto;

/**
 * A wrapper for the Base64 image which shows the cryptogram for activations or challenges
 */
public record Cryptogram(String base64image) {
}
