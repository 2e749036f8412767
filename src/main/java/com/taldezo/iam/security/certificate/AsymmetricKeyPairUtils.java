/*
 * Strips the PEM markers and whitespace, decodes the Base64 DER bytes and lets each listed
 * algorithm's key factory try them in turn.
 */
package com.taldezo.iam.security.certificate;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

/**
 * Reads the keys of asymmetric key pairs.
 */
public final class AsymmetricKeyPairUtils {

  /**
   * Tried in this order; an algorithm the runtime lacks is skipped, and the first factory that
   * parses the bytes decides the key type.
   */
  private static final List<String> KEY_ALGORITHMS = List.of("RSA", "EC", "Ed25519", "Ed448");

  /**
   * Reads a PEM "PUBLIC KEY" (X.509 SubjectPublicKeyInfo) of an RSA, EC or EdDSA key.
   *
   * @throws IllegalArgumentException if the text is no such key
   */
  public static PublicKey publicKeyFromPem(String pem) {
    // Other PEM markers stay in the text, and their dashes make the Base64 decoder throw
    // IllegalArgumentException.
    String base64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(base64));
    for (String algorithm : KEY_ALGORITHMS) {
      try {
        return KeyFactory.getInstance(algorithm).generatePublic(keySpec);
      } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
        // try the next algorithm
      }
    }
    throw new IllegalArgumentException("Not a PEM encoded RSA, EC or EdDSA public key");
  }

  private AsymmetricKeyPairUtils() {
  }
}
