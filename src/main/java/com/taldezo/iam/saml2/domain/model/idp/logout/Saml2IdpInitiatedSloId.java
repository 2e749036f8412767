package com.taldezo.iam.saml2.domain.model.idp.logout;

import com.taldezo.iam.saml2.domain.model.GenericSaml2Id;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * SAML 2.0 ID for IDP-initiated SLO.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressWarnings("PMD.ShortClassName")
public final class Saml2IdpInitiatedSloId {

    /**
     * Equality and hash code delegate to this wrapped ID; instances exist only through the two
     * factory methods below.
     */
    private final GenericSaml2Id id;

    /**
     * Parsing given string value.
     *
     * @param value SAML 2.0 ID for IDP-initiated SLO
     * @return new {@link Saml2IdpInitiatedSloId}
     */
    public static Saml2IdpInitiatedSloId parseIdpInitiatedSloId(final @Nullable String value) {
        // Accepts null as declared; how null or malformed input is handled is left to
        // GenericSaml2Id.parseId.
        return new Saml2IdpInitiatedSloId(GenericSaml2Id.parseId(value));
    }

    public static Saml2IdpInitiatedSloId newIdpInitiatedSloId() {
        return new Saml2IdpInitiatedSloId(GenericSaml2Id.newId());
    }

    public String value() {
        return id.value();
    }

    @Override
    public String toString() {
        return id.value();
    }
}
