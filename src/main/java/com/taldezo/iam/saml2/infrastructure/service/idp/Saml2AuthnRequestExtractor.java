package com.taldezo.iam.saml2.infrastructure.service.idp;

import com.sun.identity.saml2.protocol.AuthnRequest;

import java.util.Optional;

/**
 * AuthnRequest extractor, based on the current HTTP request.
 */
public interface Saml2AuthnRequestExtractor {

    /**
     * Creates an AuthnRequest based on threads request data, which is supplied by a SAMLRequest parameter value.
     * <p>
     * The content can either be decoded from Base64 or deflate+Base64. If the content decoding failed or an exception
     * occurred, {@link Optional#empty()} is returned.
     *
     * @return optional AuthnRequest data, which is present on success
     */
    Optional<AuthnRequest> extractAuthnRequestFromCurrentRequest();
}
