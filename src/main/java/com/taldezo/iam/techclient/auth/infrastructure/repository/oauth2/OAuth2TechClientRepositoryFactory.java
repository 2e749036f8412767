/*
 * Assembles the OAuth2 tech client repository by hand from a jOOQ config and an encryption
 * provider, without injection. The same provider instance goes into both the writing mapper and
 * the reading mapper, so stored values are encrypted and decrypted with the same scheme.
 */
package com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2;

import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.techclient.auth.domain.service.repository.oauth2.OAuth2TechClientRepository;
import com.taldezo.iam.techclient.infrastructure.repository.SupplyInstances;
import com.taldezo.iam.techclient.infrastructure.repository.SupplySingleInstance;

public final class OAuth2TechClientRepositoryFactory {

  public static OAuth2TechClientRepository createRepository(JooqConfig jooqConfig,
                                                            EncryptionProviderWithLegacySupport encryptionProvider) {
    return new OAuth2TechClientRepositoryImpl(jooqConfig,
                                              new OAuth2TechClientToPersistencyMapper(encryptionProvider),
                                              new ReduceOAuth2TechClients(new CollectClients(new PersistencyToOAuth2ClientMapper(encryptionProvider)),
                                                                          new SupplySingleInstance(), new SupplyInstances()));
  }

  private OAuth2TechClientRepositoryFactory() {}
}
