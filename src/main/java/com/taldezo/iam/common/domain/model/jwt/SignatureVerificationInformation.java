/*
 * Immutable pairing of a signature algorithm with the X.509 certificate whose public key is used
 * to check that signature. Lombok generates the getters, equality and the constructor that the
 * static factory wraps.
 */
package com.taldezo.iam.common.domain.model.jwt;

import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public class SignatureVerificationInformation {

  SignatureAlgorithm algorithm;
  X509Certificate certificate;

  public static SignatureVerificationInformation signatureVerificationInformation(SignatureAlgorithm algorithm,
                                                                                  X509Certificate certificate) {
    return new SignatureVerificationInformation(algorithm, certificate);
  }

}
