package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.misc.result.Result;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Finds the trust anchor of a leaf-first certificate chain.
 * FidoAttestationCertificateTrustVerifier treats any success as trusted attestation and logs the
 * failure text.
 */
public interface CertificateChainVerifier {

  /**
   * Validates an ordered list of X.509 certificates and finds a certificate that could serve as the trust anchor, i.e, part of the valid certificate
   * path might be issued by this certificate.
   *
   * @param certificateChain the list of the X.509 certificates in ascending order. The first element of the chain should be the leaf certificate and the last element should be
   * the root certificate (note that the root certificate itself can also be provided in the chain).
   * @return Result.success containing the trust anchor or Result.failure with a reason for the failure.
   */
  Result<X509Certificate, String> findTrustAnchor(List<X509Certificate> certificateChain);
}
