/*
 * Holds what one signature check needs: the signature bytes, the signing certificate, a JCA
 * provider and an algorithm identifier. verify builds a fresh java.security.Signature on each
 * call, initialises it with the certificate, feeds it the signed data and tests the signature
 * bytes, and it turns the expected checked exceptions into false. toString renders algorithm,
 * certificate and signature for log output.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.misc.util.Base64Util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Lombok builds this private constructor from the fields in declaration order, which is why the
 * factory below reorders its arguments.
 */
@AllArgsConstructor(access = PRIVATE)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public final class CertificateBasedSignature {
  private final Provider provider;
  private final SignatureAlgorithmIdentifier algorithmIdentifier;
  private final SignatureData signatureData;
  private final X509Certificate signingCertificate;

  public static CertificateBasedSignature certificateBasedSignature(
      final SignatureData signatureData,
      final X509Certificate signingCertificate,
      final Provider provider,
      final SignatureAlgorithmIdentifier algorithmIdentifier) {
    return new CertificateBasedSignature(provider, algorithmIdentifier, signatureData, signingCertificate);
  }

  public boolean verify(final SignedData signedData) {
    try {
      // A new Signature per call means no state is shared between checks; a name the provider
      // lacks raises NoSuchAlgorithmException and so yields false.
      final Signature verify = Signature.getInstance(algorithmIdentifier.identifier(), provider);
      // With a certificate, initVerify uses its public key, and a key that does not suit the
      // algorithm raises InvalidKeyException, also reported as false.
      verify.initVerify(signingCertificate);
      verify.update(signedData.data());
      return verify.verify(signatureData.data());
    } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
      return false;
    }
  }

  @Override
  public String toString() {
    return "Signature algorithm: "
        + algorithmIdentifier.identifier()
        + "\n"
        + "Certificate (base64 DER): "
        + base64EncodedCertificate()
        + "\n"
        + "Signature (base64): "
        + Base64Util.encodeToString(signatureData.data());
  }

  private String base64EncodedCertificate() {
    try {
      return Base64Util.encodeToString(signingCertificate.getEncoded());
    } catch (CertificateEncodingException e) {
      // Turns an encoding failure into an unchecked exception, so toString can throw instead of
      // returning.
      throw new IllegalStateException(e);
    }
  }
}
