/*
 * Pairs a header algorithm name with a MessageDigestFactory, matches header names against it and
 * computes digests of a body.
 */
package com.taldezo.iam.core.domain.model.http.digest;

/**
 * A digest algorithm as named in the "Digest" header (e.g. "SHA-256"), with the factory of its message
 * digest.
 */
public final class HttpInstanceDigestAlgorithm {

    private final String name;
    private final MessageDigestFactory messageDigestFactory;

    public HttpInstanceDigestAlgorithm(final String name, final MessageDigestFactory messageDigestFactory) {
        this.name = name;
        this.messageDigestFactory = messageDigestFactory;
    }

    /**
     * @return the algorithm name as used in the header
     */
    public String name() {
        return name;
    }

    /**
     * @return true if the header names this algorithm (names are not case sensitive)
     */
    public boolean matches(final String algorithmName) {
        // The header name is trimmed and compared ignoring case, so " sha-256" matches "SHA-256".
        return name.equalsIgnoreCase(algorithmName.trim());
    }

    public byte[] digest(final byte[] content) {
        // A new MessageDigest per call lets one instance serve concurrent requests.
        return messageDigestFactory.create().digest(content);
    }
}
