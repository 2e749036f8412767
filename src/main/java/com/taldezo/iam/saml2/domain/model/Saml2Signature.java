/*
 * Wrapper for the Signature parameter that rejects blank text and is compared by value.
 */
package com.taldezo.iam.saml2.domain.model;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * The (base64 encoded) Signature parameter of a SAML 2.0 message in the HTTP-Redirect binding.
 */
@EqualsAndHashCode
public final class Saml2Signature {

    private final String signature;

    private Saml2Signature(String signature) {
        // Null throws NullPointerException, and empty or whitespace-only text throws
        // IllegalArgumentException. The text is neither decoded nor checked as base64.
        Validate.notBlank(signature);
        this.signature = signature;
    }

    public static Saml2Signature signature(String signature) {
        return new Saml2Signature(signature);
    }

    public String value() {
        return signature;
    }

    @Override
    public String toString() {
        return signature;
    }
}
