/*
 * Key identifier string. The keyId factory derives it from a certificate's serial number in
 * lowercase hex, so serial 255 gives "ff".
 */
package com.taldezo.iam.common.domain.model.jwt.signature;

import java.security.cert.X509Certificate;

public record KeyId(String keyId) {

  public static KeyId keyId(X509Certificate certificate) {
    String keyId = certificate.getSerialNumber().toString(16);
    return new KeyId(keyId);
  }

}
