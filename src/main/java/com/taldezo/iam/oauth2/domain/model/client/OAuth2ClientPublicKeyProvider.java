package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;

import java.security.PublicKey;
import java.util.Optional;

/**
 * Provides the public key for a given key ID
 */
public interface OAuth2ClientPublicKeyProvider {
  /**
   * This returns empty when no key can be chosen for the given key ID.
   */
  Optional<PublicKey> getKeyFor(Optional<KeyId> keyId);
}
