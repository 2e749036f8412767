/*
 * Holds a SAML 2.0 request id as a non-blank string of at most 1000 characters. The check runs
 * once in the private constructor, so the static factory can only yield valid ids.
 */
package com.taldezo.iam.saml2.domain.model.idp;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

/**
 * ID identifying a SAML 2.0 request.
 */
@EqualsAndHashCode
public final class Saml2RequestId {

    /** The value of the ID. */
    private final String id;

    /**
     * Maximum length of {@link Saml2RequestId} values.
     */
    public static final int SAML2_REQUEST_ID_MAX_LENGTH = 1000;

    private Saml2RequestId(String id) {
        Validate.notBlank(id);
        // The bound is inclusive: a 1000-character id passes, while 1001 characters throws
        // IllegalArgumentException.
        Validate.isTrue(id.length() <= SAML2_REQUEST_ID_MAX_LENGTH,
                "RequestId must not be longer than " + SAML2_REQUEST_ID_MAX_LENGTH);
        this.id = id;
    }

    public static Saml2RequestId requestId(String requestId) {
        return new Saml2RequestId(requestId);
    }

    public String value() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
