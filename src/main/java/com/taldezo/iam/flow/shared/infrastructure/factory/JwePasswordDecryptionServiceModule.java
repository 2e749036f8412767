/*
 * Guice private module that exposes three values drawn from JwePasswordDecryptionConfig: the JWE
 * decrypter, the public JWK and the password JSON pointer. All three come from @Provides methods,
 * so configure has nothing to bind.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.e2ee.JwePasswordDecryptionConfig;
import com.fasterxml.jackson.core.JsonPointer;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.jwk.JWK;

@ModuleForConfig(JwePasswordDecryptionConfig.class)
public class JwePasswordDecryptionServiceModule extends PrivateModule {

  @Exposed
  @Provides
  JWEDecrypter provideDecrypter(JwePasswordDecryptionConfig config) {
    // The decrypter is built by the config object; this method only hands it out.
    return config.getJweDecrypter();
  }

  @Exposed
  @Provides
  JWK providePublicKey(JwePasswordDecryptionConfig config) {
    // toPublicJWK drops the private parameters, so only the public half of the configured key pair
    // leaves this module.
    JWK keyPair = config.getKeyPair().getKeyPair();
    return keyPair.toPublicJWK();
  }

  @Exposed
  @Provides
  JsonPointer providePasswordJsonPointer(JwePasswordDecryptionConfig config) {
    // The JSON pointer is taken straight from the config.
    return config.getPasswordJsonPointer();
  }

  @Override
  protected void configure() {
    //nothing to do
  }
}
