package com.taldezo.iam.core.misc.authen.credential;

import java.security.cert.X509Certificate;

/** User's X509Certificate presented by the remote browser. */
public interface CertificateCredential extends Credential {

  /**
   * User's X509Certificate submitted by the TLS connection.
   */
  X509Certificate getCertificate();
}
