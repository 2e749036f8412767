package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.signature.verifier.HttpSignatureAlgorithmVerifier;

/**
 * Contract for plugins that yield the check on the signing algorithm named in an HTTP Signature
 * header.
 */
public interface HttpSignatureAlgorithmVerifierConfig {

    /**
     * @return the verifier for checking the algorithm of the HTTP Signature of the HTTP Signature header which is yet to be
     * configured.
     */
    HttpSignatureAlgorithmVerifier verifier();
}
