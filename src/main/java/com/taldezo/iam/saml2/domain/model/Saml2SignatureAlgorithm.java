/*
 * Wrapper for the SigAlg parameter that rejects blank text and is compared by value. The
 * identifier is not checked against any list of known algorithms.
 */
package com.taldezo.iam.saml2.domain.model;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * The SigAlg parameter of a SAML 2.0 message in the HTTP-Redirect binding.
 */
@EqualsAndHashCode
public final class Saml2SignatureAlgorithm {

    private final String algorithm;

    private Saml2SignatureAlgorithm(String algorithm) {
        // Null throws NullPointerException; empty or whitespace-only text throws
        // IllegalArgumentException.
        Validate.notBlank(algorithm);
        this.algorithm = algorithm;
    }

    public static Saml2SignatureAlgorithm signatureAlgorithm(String algorithm) {
        return new Saml2SignatureAlgorithm(algorithm);
    }

    public String value() {
        return algorithm;
    }

    @Override
    public String toString() {
        return algorithm;
    }
}
