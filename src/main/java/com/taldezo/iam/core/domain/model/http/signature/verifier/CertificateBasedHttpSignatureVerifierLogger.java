/*
 * Writes one info-level entry after a successful signature check, holding the signed data as
 * base64 and the signature's own text, which covers algorithm, certificate and signature bytes.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.elog.api.ELogger;

public final class CertificateBasedHttpSignatureVerifierLogger {

  private final ELogger logger;

  public CertificateBasedHttpSignatureVerifierLogger(final ELogger logger) {
    this.logger = logger;
  }

  public void logSuccessfullyVerified(
      final CertificateBasedSignature signature, final SignedData signedData) {
    logger.info(
        "Signature verification successful:\n"
            + "Signed data (base64): "
            + Base64Util.encodeToString(signedData.data())
            + "\n"
            + signature.toString());
  }
}
