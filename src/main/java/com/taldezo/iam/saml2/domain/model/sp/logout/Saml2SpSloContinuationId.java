/*
 * Wraps a GenericSaml2Id in its own type for the continuation identifier of an SP logout, either
 * parsed from a string or newly generated.
 */
package com.taldezo.iam.saml2.domain.model.sp.logout;

import com.taldezo.iam.saml2.domain.model.GenericSaml2Id;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * The constructor is private, so the static factories are the only way in, and equals and hashCode
 * delegate to the wrapped id.
 */
@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class Saml2SpSloContinuationId {

    private final GenericSaml2Id id;

    public static Saml2SpSloContinuationId parseSloContinuationId(String value) {
        return new Saml2SpSloContinuationId(GenericSaml2Id.parseId(value));
    }

    public static Saml2SpSloContinuationId newSloContinuationId() {
        return new Saml2SpSloContinuationId(GenericSaml2Id.newId());
    }

    public String value() {
        return id.value();
    }

    @Override
    public String toString() {
        // Identical to value(), so string concatenation yields the bare identifier.
        return id.value();
    }
}
