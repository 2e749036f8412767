/*
 * Builds the request-scoped PlanUsageService on jOOQ-backed subscription and tech client
 * repositories. Both repositories share a private JooqConfig derived from
 * TechClientRepositorySettings, and only the service is exposed.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.techclient.admin.application.service.PlanUsageService;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClientRepository;
import com.taldezo.iam.techclient.admin.domain.model.SubscriptionRepository;
import com.taldezo.iam.techclient.admin.infrastructure.repository.PlainTechClientRepositoryImpl;
import com.taldezo.iam.techclient.admin.infrastructure.repository.SubscriptionRepositoryImpl;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

public final class PlanUsageServiceModule extends PrivateModule {

    @Provides
    JooqConfig provideJooqConfig(TechClientRepositorySettings settings) {
        // Private bindings are not visible across modules, so this module builds its own
        // JooqConfig from the same settings in the same way as the tech client service module.
        return new JooqConfig(settings.getDataSource(),
                              settings.getDataSource().getDbType(),
                              null,
                              List.of(),
                              settings.isLogQueries(),
                              settings.getTenantId());
    }

    @Override
    protected void configure() {
        // Both repository implementations are bound privately, so they receive the JooqConfig
        // above rather than any JooqConfig bound elsewhere.
        bind(SubscriptionRepository.class).to(SubscriptionRepositoryImpl.class);
        bind(PlainTechClientRepository.class).to(PlainTechClientRepositoryImpl.class);
        bind(PlanUsageService.class).in(RequestScoped.class);
        expose(PlanUsageService.class);
    }
}
