/*
 * Identifies an IDP SSO continuation by delegating to GenericSaml2Id. The private constructor
 * forces callers through the two factories: one parses an existing string and one creates a fresh
 * id.
 */
package com.taldezo.iam.saml2.domain.model.idp;

import com.taldezo.iam.saml2.domain.model.GenericSaml2Id;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * ID identifying the SAML 2.0 SSO continuation.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class Saml2IdpSsoContinuationId {

    /** The ID. */
    private final GenericSaml2Id id;

    public static Saml2IdpSsoContinuationId parseSsoContinuationId(String value) {
        return new Saml2IdpSsoContinuationId(GenericSaml2Id.parseId(value));
    }

    public static Saml2IdpSsoContinuationId newSsoContinuationId() {
        return new Saml2IdpSsoContinuationId(GenericSaml2Id.newId());
    }

    public String value() {
        return id.value();
    }

    @Override
    public String toString() {
        // Prints the bare id, the same text that value() returns.
        return id.value();
    }
}
