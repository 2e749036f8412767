/*
 * Adapter from HttpRequest to HttpDigestVerifier: it takes the Digest header values and the body
 * bytes and passes them on.
 */
package com.taldezo.iam.core.domain.model.http.digest;

import com.taldezo.iam.core.domain.model.http.HttpRequest;

import java.util.List;

/**
 * Verifies the instance digest of a request according to RFC 3230: the values of the "Digest" header
 * against the request body.
 */
public final class HttpInstanceDigestRequestVerifier implements HttpDigestRequestVerifier {

    /**
     * Package visible, so code in this package uses the same header name.
     */
    static final String DIGEST_HEADER = "Digest";

    private final HttpDigestVerifier digestVerifier;

    public HttpInstanceDigestRequestVerifier(final HttpDigestVerifier digestVerifier) {
        this.digestVerifier = digestVerifier;
    }

    @Override
    public boolean verify(final HttpRequest request) {
        final List<String> digestHeaderValues = request.getHeaderValues(DIGEST_HEADER);
        // With no header values, HttpDigestVerifier returns false.
        return digestVerifier.verify(digestHeaderValues, request.body().getContent());
    }
}
