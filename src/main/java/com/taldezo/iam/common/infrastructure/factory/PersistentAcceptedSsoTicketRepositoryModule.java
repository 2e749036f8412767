/*
 * Guice private module, chosen through ModuleForConfig for
 * PersistentAcceptedSsoTicketRepositoryConfig, that wires the persistent accepted SSO ticket
 * repository. The config supplies the JooqConfig, and the repository interface is bound to its
 * implementation; both are exposed to the enclosing injector.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.sso.PersistentAcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.common.domain.service.sso.PersistentAcceptedSsoTicketRepository;
import com.taldezo.iam.common.infrastructure.sso.PersistentAcceptedSsoTicketRepositoryImpl;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(PersistentAcceptedSsoTicketRepositoryConfig.class)
public final class PersistentAcceptedSsoTicketRepositoryModule extends PrivateModule {

    /**
     * Exposed so the repository implementation and other consumers outside this module see the
     * database settings taken from this config.
     */
    @Provides
    @Exposed
    JooqConfig provideJooqConfig(PersistentAcceptedSsoTicketRepositoryConfig config) {
        return config.jooqConfig();
    }

    @Override
    protected void configure() {
        bind(PersistentAcceptedSsoTicketRepository.class).to(PersistentAcceptedSsoTicketRepositoryImpl.class);
        expose(PersistentAcceptedSsoTicketRepository.class);
    }

}
