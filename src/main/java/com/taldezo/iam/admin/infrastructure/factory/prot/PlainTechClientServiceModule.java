/*
 * Builds the request-scoped PlainTechClientService on a jOOQ-backed repository. The JooqConfig is
 * assembled from TechClientRepositorySettings, and an InterceptorManager from the interceptor
 * configs in TechClientSettings. Both stay private to this module, so the repository and service
 * see them, but only the service is exposed.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.service.Interceptor;
import com.taldezo.iam.common.infrastructure.interceptor.InterceptorManager;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.techclient.admin.application.service.PlainTechClientService;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClientRepository;
import com.taldezo.iam.techclient.admin.infrastructure.repository.PlainTechClientRepositoryImpl;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;
import com.taldezo.iam.techclient.domain.model.TechClientSettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.stream.Collectors;

public class PlainTechClientServiceModule extends PrivateModule {

    @Provides
    JooqConfig provideJooqConfig(TechClientRepositorySettings settings) {
        // The data source, query logging flag and tenant come from the repository settings, while
        // the database type is read from the data source itself.
        return new JooqConfig(settings.getDataSource(),
                              settings.getDataSource().getDbType(),
                              null,
                              List.of(),
                              settings.isLogQueries(),
                              settings.getTenantId());
    }

    @Provides
    InterceptorManager provideInterceptorManager(TechClientSettings techClientSettings,
                                                 PluginConfigToLogic configToLogic) {
        // Each interceptor config is turned into its logic object and cast to Interceptor, keeping
        // the configured order. A config whose logic is not an Interceptor fails with
        // ClassCastException when the manager is provisioned. An empty config list gives a manager
        // with no interceptors.
        List<Interceptor> interceptors = techClientSettings.interceptorConfigs()
                                                           .stream()
                                                           .map(config -> (Interceptor) configToLogic.getLogic(config))
                                                           .collect(Collectors.toList());
        return new InterceptorManager(interceptors);
    }

    @Override
    protected void configure() {
        // Binding the implementation inside this private module lets it receive the private
        // JooqConfig and InterceptorManager above.
        bind(PlainTechClientRepository.class).to(PlainTechClientRepositoryImpl.class);
        bind(PlainTechClientService.class).in(RequestScoped.class);
        expose(PlainTechClientService.class);
    }
}
