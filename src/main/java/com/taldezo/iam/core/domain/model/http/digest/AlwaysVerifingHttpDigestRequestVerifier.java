/*
 * Verifier that passes every request without checking it.
 */
package com.taldezo.iam.core.domain.model.http.digest;

import com.taldezo.iam.core.domain.model.http.HttpRequest;

/**
 * Accepts every request: used when no digest verification is configured.
 */
public final class AlwaysVerifingHttpDigestRequestVerifier implements HttpDigestRequestVerifier {

    private AlwaysVerifingHttpDigestRequestVerifier() {
    }

    /**
     * Each call creates a new instance; the class keeps no state.
     */
    public static AlwaysVerifingHttpDigestRequestVerifier alwaysVerifingHttpDigestRequestVerifier() {
        return new AlwaysVerifingHttpDigestRequestVerifier();
    }

    @Override
    public boolean verify(final HttpRequest request) {
        // The request is not read at all, not even its headers or body.
        return true;
    }
}
