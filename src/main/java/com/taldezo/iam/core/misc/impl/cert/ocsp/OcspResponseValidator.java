package com.taldezo.iam.core.misc.impl.cert.ocsp;

import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * Decides whether an already parsed basic OCSP response is acceptable; an empty expectedNonce
 * means no nonce is required.
 */
public interface OcspResponseValidator {

    /**
     * Checks whether the parameter {@code basicOcspResp} is valid and whether the OCSP response signature is valid.
     * The OCSP response signature is considered to be valid if the response is signed by {@code issuerCert}
     * or is signed by a certificate which is signed by {@code issuerCert}.
     *
     * @param basicOcspResp the OCSP response.
     * @param issuerCert    the issuer certificate.
     * @param expectedNonce optional nonce from the request that must be present in the response.
     * @return {@code true} if the response is signed by {@code issuerCert} or a certificate which is
     * signed by {@code issuerCert} and contains the expected nonce, if any, {@code false} otherwise.
     */
    boolean isValid(BasicOCSPResp basicOcspResp, X509Certificate issuerCert, Optional<byte[]> expectedNonce);
}
