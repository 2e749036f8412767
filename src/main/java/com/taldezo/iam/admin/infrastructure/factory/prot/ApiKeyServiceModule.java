/*
 * Binds the API key service and its tech client repository in a private Guice module. Both the
 * database config and the secret encryption come from the tech client repository settings, and
 * only ApiKeyService is exposed.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.common.domain.model.jwt.JwtSecret;
import com.taldezo.iam.common.domain.service.jwt.JwtHmacAndAesGcmEncryptionImpl;
import com.taldezo.iam.core.domain.service.jwt.JwtHmacAndAesGcmEncryption;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.techclient.admin.application.service.ApiKeyService;
import com.taldezo.iam.techclient.admin.domain.model.ApiKeyTechClientRepository;
import com.taldezo.iam.techclient.admin.infrastructure.repository.ApiKeyTechClientRepositoryImpl;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.Collections;

public class ApiKeyServiceModule extends PrivateModule {

    @Provides
    JooqConfig jooqConfig(TechClientRepositorySettings repositorySettings) {
        // The database type is read from the data source itself, while query logging and the
        // tenant id come from the repository settings.
        return new JooqConfig(repositorySettings.getDataSource(), repositorySettings.getDataSource().getDbType(), null,
                Collections.emptyList(), repositorySettings.isLogQueries(), repositorySettings.getTenantId());
    }

    /**
     * Request-scoped encryption keyed by the JWT keys of the storage encryption settings, named so
     * it stays apart from other JwtHmacAndAesGcmEncryption bindings.
     */
    @Provides
    @Named("API_KEY_SECRET_VALUE_ENCRYPTION")
    @RequestScoped
    JwtHmacAndAesGcmEncryption macAndEncryption(TechClientRepositorySettings repostorySettings) {
        JwtSecret jwtSecret = repostorySettings.getStorageEncryption().getJwtSecret();
        return new JwtHmacAndAesGcmEncryptionImpl(jwtSecret.getJwtKeys());
    }

    @Override
    protected void configure() {
        bind(ApiKeyTechClientRepository.class).to(ApiKeyTechClientRepositoryImpl.class);
        // One API key service per request, built from this module's private repository and
        // encryption bindings.
        bind(ApiKeyService.class).in(RequestScoped.class);
        expose(ApiKeyService.class);
    }

}
