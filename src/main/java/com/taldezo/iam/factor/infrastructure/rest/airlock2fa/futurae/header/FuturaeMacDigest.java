/*
 * Computes the HMAC-SHA256 of a message under a key, both taken as UTF-8 bytes, and returns it
 * hex-encoded for signing outgoing requests. A new Mac is created per call, so no state is shared
 * between threads.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The MAC with which a request to Futurae is signed: HMAC-SHA256 over the request components, keyed with the API
 * key, as lower-case hex.
 */
public final class FuturaeMacDigest {

    private static final String HMAC_SHA256 = "HmacSHA256";

    private FuturaeMacDigest() {
        // Throwing keeps even reflective instantiation from succeeding.
        throw new AssertionError();
    }

    public static String computeMac(final String message, final String apiKey) {
        try {
            final Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            // The 32-byte MAC becomes 64 lower-case hex characters.
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Checked crypto exceptions, such as an unavailable algorithm or a rejected key, are
            // rethrown unchecked with the cause kept.
            throw new FailureException("Could not compute the MAC of the Futurae request.", e);
        }
    }
}
