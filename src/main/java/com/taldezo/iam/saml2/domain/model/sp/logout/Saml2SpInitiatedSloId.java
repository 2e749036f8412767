/*
 * Wraps a GenericSaml2Id in its own type for the identifier of an SP-initiated logout, so it
 * cannot be passed where another identifier type is expected.
 */
package com.taldezo.iam.saml2.domain.model.sp.logout;

import com.taldezo.iam.saml2.domain.model.GenericSaml2Id;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * The constructor is private, so instances come only from the two factory methods, and equality
 * follows the wrapped id.
 */
@EqualsAndHashCode
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class Saml2SpInitiatedSloId {

    private final GenericSaml2Id id;

    public static Saml2SpInitiatedSloId parseSpInitiatedSloId(String value) {
        return new Saml2SpInitiatedSloId(GenericSaml2Id.parseId(value));
    }

    public static Saml2SpInitiatedSloId newSpInitiatedSloId() {
        return new Saml2SpInitiatedSloId(GenericSaml2Id.newId());
    }

    public String value() {
        return id.value();
    }

    @Override
    public String toString() {
        // Returns the same raw string as value().
        return id.value();
    }
}
