package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.taldezo.iam.security.certificate.AsymmetricKeyPairUtils;

import jakarta.annotation.Nullable;

import java.security.PublicKey;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Configured public key for a confidential client that uses {@linkplain ClientAuthenticationMethod#PRIVATE_KEY_JWT
 * private_key_jwt} for authentication
 *
 */
@Value
@Builder(builderMethodName = "")
public class OAuth2ClientPublicKey implements OAuth2ClientPublicKeyProvider {

  /**
   * The client's public key
   */
  @NonNull
  PublicKey publicKey;
  /**
   * The key ID the public key applies to, may be null.
   * <p>
   * If no key ID was configured for the client, the key ID stored in the JWS header is ignored during verification.
   */
  @Nullable
  KeyId keyId;

  /**
   * The PEM string is parsed here, so a malformed key fails at build time rather than at
   * verification.
   */
  public static OAuth2ClientPublicKeyBuilder builder(String publicKey) {
    return OAuth2ClientPublicKey.internalBuilder()
                                .publicKey(AsymmetricKeyPairUtils.publicKeyFromPem(publicKey));
  }

  private static OAuth2ClientPublicKeyBuilder internalBuilder() {
    return new OAuth2ClientPublicKeyBuilder();
  }

  @Override
  public Optional<PublicKey> getKeyFor(Optional<KeyId> otherKeyId) {
    // With no configured key ID, the key matches any JWS key ID, including none.
    if (keyId == null) {
      return Optional.of(publicKey);
    }
    // With a configured key ID, the JWS must carry an equal ID. A missing ID yields empty.
    return otherKeyId.filter(keyId::equals).map(k -> publicKey);
  }
}
