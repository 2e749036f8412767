/*
 * Splits each header value into algorithm and digest pairs and checks those with an allowed
 * algorithm against the body, stopping at the first failure. Only when all checks pass are the
 * checked pairs logged. The result is true only if at least one pair was checked.
 */
package com.taldezo.iam.core.domain.model.http.digest;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

/**
 * Verifies RFC 3230 instance digests ("Digest: SHA-256=base64value, SHA-512=...") against a body. A
 * body verifies if at least one digest uses an allowed algorithm, and every digest with an allowed
 * algorithm matches it. Digests of other algorithms are ignored.
 */
public final class HttpDigestVerifier {

    private final List<HttpInstanceDigestAlgorithm> allowedAlgorithms;
    private final Optional<HttpDigestVerificationLogger> logger;

    private HttpDigestVerifier(final List<HttpInstanceDigestAlgorithm> allowedAlgorithms,
            final Optional<HttpDigestVerificationLogger> logger) {
        // List.copyOf makes an immutable copy, so later changes to the caller's list do not affect
        // this verifier. It throws on null elements.
        this.allowedAlgorithms = List.copyOf(allowedAlgorithms);
        this.logger = logger;
    }

    public static HttpDigestVerifier httpDigestVerifier(final List<HttpInstanceDigestAlgorithm> allowedAlgorithms) {
        return new HttpDigestVerifier(allowedAlgorithms, Optional.empty());
    }

    public static HttpDigestVerifier httpDigestVerifier(final List<HttpInstanceDigestAlgorithm> allowedAlgorithms,
            final HttpDigestVerificationLogger logger) {
        return new HttpDigestVerifier(allowedAlgorithms, Optional.of(logger));
    }

    /**
     * @param digestHeaderValues the values of the "Digest" header; each may hold several comma separated digests
     * @param body               the request body
     * @return true if the body verifies
     */
    public boolean verify(final List<String> digestHeaderValues, final byte[] body) {
        // Collected first and logged only at the end, so nothing is logged for a request that
        // fails on a later digest.
        final List<String[]> verified = new ArrayList<>();
        for (final String headerValue : digestHeaderValues) {
            for (final String instanceDigest : headerValue.split(",")) {
                // The first '=' separates the name from the digest, so base64 padding such as
                // "abc=" stays in the digest.
                final int separator = instanceDigest.indexOf('=');
                if (separator < 0) {
                    // A part without '=' rejects the whole request, even if other digests matched.
                    return false;
                }
                final String algorithmName = instanceDigest.substring(0, separator).trim();
                final String digest = instanceDigest.substring(separator + 1).trim();
                final Optional<HttpInstanceDigestAlgorithm> algorithm = allowedAlgorithms.stream()
                        .filter(a -> a.matches(algorithmName))
                        .findFirst();
                // Unknown algorithms are skipped. With only SHA-256 allowed, "SHA-256=X, MD5=Y"
                // depends on X alone.
                if (algorithm.isPresent()) {
                    if (!matches(algorithm.get(), digest, body)) {
                        return false;
                    }
                    verified.add(new String[] {algorithm.get().name(), digest});
                }
            }
        }
        logger.ifPresent(l -> verified.forEach(d -> l.logSuccessfullyVerified(d[0], d[1], body)));
        // False when there were no header values or only algorithms that are not allowed.
        return !verified.isEmpty();
    }

    private static boolean matches(final HttpInstanceDigestAlgorithm algorithm, final String digest, final byte[] body) {
        final byte[] expected;
        try {
            // Malformed base64 counts as a mismatch instead of throwing.
            expected = Base64.getDecoder().decode(digest);
        } catch (final IllegalArgumentException e) {
            return false;
        }
        // MessageDigest.isEqual compares in time that does not depend on where the bytes differ.
        return MessageDigest.isEqual(expected, algorithm.digest(body));
    }
}
