/*
 * Wraps the encoded SAMLRequest value received from an SP and rejects null or blank input in the
 * constructor. The text is kept as given, with no decoding or format check.
 */
package com.taldezo.iam.saml2.domain.model.idp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * The (base64 encoded) AuthnRequest issued by a SP.
 */
@EqualsAndHashCode
public final class Saml2RequestParameter {

    /** The encoded SAMLRequest value. */
    private final String request;

    private Saml2RequestParameter(String request) {
        Validate.notBlank(request);
        this.request = request;
    }

    /**
     * This is the only way to build an instance, since the constructor is private.
     */
    public static Saml2RequestParameter samlRequest(String request) {
        return new Saml2RequestParameter(request);
    }

    public String value() {
        return request;
    }

    @Override
    public String toString() {
        return request;
    }
}
