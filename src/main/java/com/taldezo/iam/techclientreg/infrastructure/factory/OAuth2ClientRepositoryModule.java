/*
 * Builds the OAuth2 tech client repository from the TechClientRepositorySettings held in the
 * Authorization Server configuration. The settings are provided first, and the jOOQ configuration,
 * string cipher and storage encryption config are each derived from them. Only
 * OAuth2TechClientRepository is exposed. The helper bindings stay private to this module and serve
 * only the repository implementation.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.security.util.crypto.StringCipher;
import com.taldezo.iam.techclient.auth.domain.service.repository.oauth2.OAuth2TechClientRepository;
import com.taldezo.iam.techclient.auth.infrastructure.repository.oauth2.OAuth2TechClientRepositoryImpl;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

/**
 * Provides an {@link OAuth2TechClientRepository} implementation based on the {@link TechClientRepositorySettings}
 * of the Authorization Server configuration.
 */
public class OAuth2ClientRepositoryModule extends PrivateModule {

    @Provides
    TechClientRepositorySettings provideTechnicalClientRepositorySettings(OAuth2AuthorizationServerConfigSpec configSpec) {
        // Throws ViolationException when the Authorization Server has no repository settings.
        // Every other provider here depends on these settings, so none of them can be built
        // without them.
        return ViolationException.checkPresent(configSpec.getRepositorySettings(),
                "Tech client repository not configured for Authorization Server");
    }

    @Provides
    JooqConfig provideJooqConfig(TechClientRepositorySettings repositorySettings) {
        // The data source and its database type both come from the single data source in the
        // settings. Query logging and the tenant id are also copied from the settings.
        return new JooqConfig(
                repositorySettings.getDataSource(),
                repositorySettings.getDataSource().getDbType(),
                null,
                List.of(),
                repositorySettings.isLogQueries(),
                repositorySettings.getTenantId());
    }

    @Provides
    StringCipher provideStringCipher(TechClientRepositorySettings repositorySettings) {
        return repositorySettings.getCipher();
    }

    @Provides
    StorageEncryptionConfig provideStorageEncryption(TechClientRepositorySettings repositorySettings) {
        return repositorySettings.getStorageEncryption();
    }

    @Override
    protected void configure() {

        // The implementation's injected dependencies are resolved from the providers in this
        // module. expose makes only the interface visible outside it.
        bind(OAuth2TechClientRepository.class).to(OAuth2TechClientRepositoryImpl.class);
        expose(OAuth2TechClientRepository.class);
    }
}
