/*
 * Sends an OCSP request to a responder URI and returns its response; the status checker resolves
 * that URI from each certificate.
 */
package com.taldezo.iam.core.misc.impl.cert.ocsp;

import java.net.URI;

import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Super-Interface for OCSP-Clients.
 */
public interface OcspClient {

    OCSPResp execute(OCSPReq request, URI uri) throws OcspRequestFailedException;

}
