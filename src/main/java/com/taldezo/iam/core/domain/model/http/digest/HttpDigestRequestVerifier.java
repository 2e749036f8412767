package com.taldezo.iam.core.domain.model.http.digest;

import com.taldezo.iam.core.domain.model.http.HttpRequest;

/**
 * Verifies the digest of the body of a HTTP request.
 */
@FunctionalInterface
public interface HttpDigestRequestVerifier {

    /**
     * @return true if the request's digest is present, allowed and matches its body
     */
    boolean verify(HttpRequest request);
}
