/*
 * Wraps a non-blank IDP identifier as a value object built only through the static factory;
 * equality and toString use the wrapped string.
 */
package com.taldezo.iam.saml2.domain.model.idp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * The Meta Alias of the IDP.
 */
@EqualsAndHashCode
public final class Saml2IdpMetaAlias {

    /** The identifier of the IDP. */
    private final String id;

    private Saml2IdpMetaAlias(String id) {
        // Rejects null, empty or whitespace-only ids.
        Validate.notBlank(id);
        this.id = id;
    }

    public static Saml2IdpMetaAlias idpMetaAlias(String id) {
        return new Saml2IdpMetaAlias(id);
    }

    public String value() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
