package com.taldezo.iam.security.util.crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Facility to compute Message-Authenticators using HMAC-MD5.
 *
 */
public final class HmacMD5 {

  /**
   * Compute a HMAC with the MD5 message digest algorithm as pseudo-random function (PRF).
   */
  public static byte[] hmacMd5(byte[] data, byte[] secretKey) {
    try {
      final SecretKeySpec keySpec = new SecretKeySpec(secretKey, "HmacMD5");
      final Mac mac = Mac.getInstance("HmacMD5");
      mac.init(keySpec);
      return mac.doFinal(data);
    } catch (Exception e) {
      throw new IllegalArgumentException("Error computing Message-Authenticator HMAC-MD5: " + e.getMessage(),
          e);
    }
  }

  /**
   * No instances are allowed, only the static method.
   */
  private HmacMD5() {
    super();
  }

}
