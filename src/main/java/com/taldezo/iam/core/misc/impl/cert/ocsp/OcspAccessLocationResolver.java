package com.taldezo.iam.core.misc.impl.cert.ocsp;

import java.net.URI;
import java.security.cert.X509Certificate;

/**
 * Determines the location of the OCSP responder responsible for a certificate.
 */
public interface OcspAccessLocationResolver {
   /**
    * Throws when no responder location can be derived from the certificate.
    */
   URI determineResponder(X509Certificate certificate) throws OcspAuthorityNotFoundException;
}
