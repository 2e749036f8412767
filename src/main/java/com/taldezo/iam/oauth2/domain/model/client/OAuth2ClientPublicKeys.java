package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.security.PublicKey;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class OAuth2ClientPublicKeys implements OAuth2ClientPublicKeyProvider {
  private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ClientPublicKeys.class);

  private List<OAuth2ClientPublicKey> publicKeys;

  /**
   * Keys are tried in list order and the first match wins. Keys without a configured ID match any
   * ID.
   */
  @Override
  public Optional<PublicKey> getKeyFor(Optional<KeyId> keyId) {

    // We accept empty keyId if there's only one key (we have nothing to compare), but if there are multiple keys without any id then there's no way to decide
    if (this.publicKeys.size() <= 1 && keyId.isEmpty()) {
      // With zero keys this is empty. With one key it is returned even if that key has a
      // configured ID.
      return this.publicKeys.stream().map(OAuth2ClientPublicKey::getPublicKey).findFirst();
    }

    // At this point we have empty keyId while there are more than one key, or a non-empty keyId
    if (keyId.isEmpty()) {
      // Several keys and no ID leave nothing to choose by, so verification gets no key.
      LOG.debug("No key ID provided in JWT but multiple public keys are configured.");
      return Optional.empty();
    }

    // Return the public key with the matching key ID.
    return this.publicKeys
        .stream()
        .map(pk -> pk.getKeyFor(keyId))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst();

  }
}
