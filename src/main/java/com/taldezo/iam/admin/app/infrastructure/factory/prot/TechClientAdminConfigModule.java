/*
 * Derives the repository settings and client settings for technical clients from the admin app's
 * technical clients configuration. That configuration is bound privately per request through
 * ViolationException.checkPresent with a "required" message, and both exposed bindings depend on
 * it, so neither can be built without it.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.techclients.TechClientsConfig;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;
import com.taldezo.iam.techclient.domain.model.TechClientSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class TechClientAdminConfigModule extends PrivateModule {

    @Exposed
    @RequestScoped
    @Provides
    TechClientRepositorySettings provideClientRepositorySettings(TechClientsConfig techClientsConfig) {
        TechClientRepositoryConfig repository = techClientsConfig.getRepository();
        return TechClientRepositorySettings.builder()
                .dataSource(repository.getSqlDataSource())
                .logQueries(repository.isLogQueries())
                .tenantId(TenantId.tenantId(repository.getTenantId()))
                .cipher(repository.getCipher())
                .storageEncryption(repository.getStorageEncryptionConfig())
                .build();
    }

    /**
     * Has no scope, so Guice builds new settings for each injection, though its input
     * configuration is request scoped.
     */
    @Exposed
    @Provides
    TechClientSettings provideTechClientSettings(TechClientsConfig techClientsConfig) {
        return new TechClientSettings(techClientsConfig.getInterceptors());
    }

    /**
     * Not exposed, so this configuration can be injected only within this module.
     */
    @RequestScoped
    @Provides
    TechClientsConfig provideTechClientsConfig(Adminapp adminapp) {
        return ViolationException.checkPresent(adminapp.getTechnicalClients(),
                "Technical clients configuration is required");
    }

    @Override
    protected void configure() {
    }
}
