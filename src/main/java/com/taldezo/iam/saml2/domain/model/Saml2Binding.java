/*
 * Maps each SAML 2.0 binding constant to its URN. forValue looks a constant up by that URN, and
 * value() and toString() both return it.
 */
package com.taldezo.iam.saml2.domain.model;

import java.util.Arrays;

/**
 * The SAML 2.0 protocol bindings, by their URN.
 */
public enum Saml2Binding {

    HTTP_REDIRECT_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"),
    HTTP_POST_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"),
    HTTP_ARTIFACT_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"),
    SOAP_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:SOAP"),
    PAOS_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:PAOS"),
    URI_BINDING("urn:oasis:names:tc:SAML:2.0:bindings:URI");

    private final String value;

    Saml2Binding(String value) {
        this.value = value;
    }

    /**
     * @throws IllegalArgumentException when value is no SAML 2.0 binding URN
     */
    public static Saml2Binding forValue(String value) {
        // Scans all six constants with exact, case-sensitive string equality. A null or unknown
        // value matches none, so it throws IllegalArgumentException rather than returning null.
        return Arrays.stream(values()).filter(b -> b.value.equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown SAML2 binding: " + value));
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        // Returns the URN, not the constant name, so string concatenation and logging show the
        // URN.
        return value;
    }
}
