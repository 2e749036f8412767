package com.taldezo.iam.saml2.domain.model.idp.logout;

import com.taldezo.iam.saml2.domain.model.GenericSaml2Id;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * SAML 2.0 ID for SP-initiated SLO.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressWarnings("PMD.ShortClassName")
public final class Saml2SpInitiatedSloId {

    /**
     * Equality and hash code delegate to this wrapped ID; instances exist only through the two
     * factory methods below.
     */
    private final GenericSaml2Id id;

    /**
     * Parsing given string value.
     *
     * @param value SAML 2.0 ID for SP-initiated SLO
     * @return new {@link Saml2SpInitiatedSloId}
     */
    public static Saml2SpInitiatedSloId parseSpInitiatedSloId(final String value) {
        return new Saml2SpInitiatedSloId(GenericSaml2Id.parseId(value));
    }

    public static Saml2SpInitiatedSloId newSpInitiatedSloId() {
        return new Saml2SpInitiatedSloId(GenericSaml2Id.newId());
    }

    public String value() {
        return id.value();
    }

    /**
     * Returns the bare ID, the same as value(), so string concatenation yields the plain ID.
     */
    @Override
    public String toString() {
        return id.value();
    }
}
