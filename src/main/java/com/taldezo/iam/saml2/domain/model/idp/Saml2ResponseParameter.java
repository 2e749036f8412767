package com.taldezo.iam.saml2.domain.model.idp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * The (base64 encoded) SAML Response sent from the IDP to the SP as result of an SSO authentication flow.
 */
@EqualsAndHashCode
public final class Saml2ResponseParameter {

    /** The encoded response. */
    private final String response;

    /**
     * Only non-blankness is checked. The response stays encoded and its content is not inspected
     * here.
     */
    private Saml2ResponseParameter(String response) {
        Validate.notBlank(response);
        this.response = response;
    }

    public static Saml2ResponseParameter samlResponse(String response) {
        return new Saml2ResponseParameter(response);
    }

    public String value() {
        return response;
    }

    @Override
    public String toString() {
        return response;
    }
}
