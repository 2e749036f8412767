/*
 * Plugin configuration that loads a JSON Web Key pair from a keystore once configuration
 * activation finishes, and exposes it through JWKPairConfig. The builder constructor sets the
 * keystore, alias and optional password. The after-activation hook loadKeys opens the keystore,
 * reads the alias and stores the result, which getKeyPair returns. Until loadKeys succeeds,
 * getKeyPair returns null.
 */
package com.taldezo.iam.common.application.configuration.jwt;

import com.taldezo.iam.common.api.application.configuration.jwt.JWKPairConfig;
import com.taldezo.iam.core.misc.util.crypto.keystore.KeystoreConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Optional;

@Plugin(
  displayName = "Public/Private JWK Configuration",
  description = "Configuration for retrieving a public/private JWK, stored in a keystore."
)
@NoArgsConstructor
public class JWKPairFromKeyStoreConfig implements JWKPairConfig {

  @PluginProperty(
    description = "The Keystore containing the corresponding private/public keypair.",
    optional = false)
  private KeystoreConfig keyStore;

  @StringProperty(
    description = "Entry name of the Public/Private Keypair in the keystore.",
    optional = false)
  private String keyPairAlias;

  @StringProperty(
    description = "Password for decrypting the private key configured above. Can be left empty if the private key was not encrypted.",
    isSensitive = true,
    optional = true)
  private String privateKeyPassword;

  /**
   * Derived state rather than a plugin property; only loadKeys assigns it.
   */
  private JWK keyPair;

  @Builder
  public JWKPairFromKeyStoreConfig(KeystoreConfig keyStore, String keyPairAlias, String privateKeyPassword) {
    this.keyStore = keyStore;
    this.keyPairAlias = keyPairAlias;
    this.privateKeyPassword = privateKeyPassword;
  }

  @AfterConfigActivation
  void loadKeys() throws InitializeException {
    // Called outside the try block, so any failure while opening the keystore propagates unchanged
    // instead of being wrapped.
    KeyStore loadedKeyStore = keyStore.loadKeystore();
    Optional<String> optPrivateKeyPassword = Optional.ofNullable(privateKeyPassword);

    try {
      keyPair = loadKeyPair(loadedKeyStore, keyPairAlias, optPrivateKeyPassword);
    } catch (RuntimeException e) {
      // Missing-key and load failures from loadKeyPair both arrive as RuntimeException, and
      // wrapping them makes activation fail with InitializeException.
      throw new InitializeException("Error while loading JWK key pair.", e);
    }
  }

  private static JWK loadKeyPair(KeyStore keyStore, String alias, Optional<String> password) {
    try {
      // A null password becomes an empty char array, which serves private keys stored without
      // encryption.
      JWK jwk = JWK.load(keyStore, alias, password.orElse("").toCharArray());
      // JWK.load returns null when the keystore has no usable entry under the alias, and this
      // becomes an explicit error that names the alias.
      if (jwk == null) {
        throw new RuntimeException(String.format("Could not find the key (%s) in the configured key store.", alias));
      }
      return jwk;
    } catch (KeyStoreException | JOSEException e) {
      // Checked keystore and JOSE errors are rethrown unchecked with the alias and cause message,
      // so loadKeys can catch a single exception type.
      throw new RuntimeException(String.format("Could not load the key (%s) from the configured key store: %s.", alias, e.getMessage()), e);
    }
  }

  @Override
  public JWK getKeyPair() {
    return keyPair;
  }
}
