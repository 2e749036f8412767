package com.taldezo.iam.security.certificate.crl;

import java.security.cert.X509CRL;

/**
 * An instance of this interface can be used to fetch the latest {@link X509CRL}.
 */
public interface CrlFetcher {

    /**
     * @return the latest {@link X509CRL}.
     * @throws CrlFetcherException if the certificate revocation list could not be fetched.
     */
    X509CRL fetchLatestCrl() throws CrlFetcherException;
}
