/*
 * Guice private module that wires the repositories behind SubscriptionService and exposes only
 * that service, with one instance per request. Both repository interfaces are bound privately to
 * their implementations, and a JooqConfig is provided privately from the
 * TechClientRepositorySettings supplied by the enclosing injector.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.techclient.admin.application.service.SubscriptionService;
import com.taldezo.iam.techclient.admin.domain.model.PlainTechClientRepository;
import com.taldezo.iam.techclient.admin.domain.model.SubscriptionRepository;
import com.taldezo.iam.techclient.admin.infrastructure.repository.PlainTechClientRepositoryImpl;
import com.taldezo.iam.techclient.admin.infrastructure.repository.SubscriptionRepositoryImpl;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

/**
 * Module to drive dependency injection of {@link SubscriptionService} instances.
 */
public final class SubscriptionServiceModule extends PrivateModule {

	@Provides
	JooqConfig provideJooqConfig(TechClientRepositorySettings settings) {
		// The data source and its database type both come from the same settings object, while
		// query logging and tenant id follow the settings; the third argument is passed as null
		// and the fourth as an empty list.
		return new JooqConfig(settings.getDataSource(),
				settings.getDataSource().getDbType(),
				null,
				List.of(),
				settings.isLogQueries(),
				settings.getTenantId());
	}

	@Override
	protected void configure() {
		bind(PlainTechClientRepository.class).to(PlainTechClientRepositoryImpl.class);
		bind(SubscriptionRepository.class).to(SubscriptionRepositoryImpl.class);

		bind(SubscriptionService.class).in(RequestScoped.class);
		expose(SubscriptionService.class);
	}

}
