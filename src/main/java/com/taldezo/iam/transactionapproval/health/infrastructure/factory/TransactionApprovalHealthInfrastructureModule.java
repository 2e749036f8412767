/*
 * A private Guice module that assembles the readiness health checks and binds the readiness
 * service and a metadata provider. Only ModuleReadinessService and MetadataProvider are exposed.
 * The provided List<HealthCheck> stays visible only inside this module, so other modules cannot
 * inject it directly.
 */
package com.taldezo.iam.transactionapproval.health.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.configuration.health.ModuleReadinessConfig;
import com.taldezo.iam.common.infrastructure.health.ConfigActivationCheck;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.shared.infrastructure.service.NoMetadataProvider;
import com.taldezo.iam.health.api.infrastructure.HealthCheck;
import com.taldezo.iam.health.infrastructure.service.ModuleReadinessService;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Guice module to manage object creation of infrastructure package.
 */
public final class TransactionApprovalHealthInfrastructureModule extends PrivateModule {

	@Provides
	List<HealthCheck> provideHealthChecks(Optional<ModuleReadinessConfig> config, PluginConfigToLogic configToLogic) {
		// The config-activation check is always placed first, so the list is never empty, even
		// when no readiness config is bound.
		Stream<ConfigActivationCheck> builtInChecks = Stream.of(new ConfigActivationCheck());
		// An empty Optional gives no configured checks. Otherwise each configured entry is turned
		// into a HealthCheck by PluginConfigToLogic, keeping config order. For example, two
		// entries give a three-element list.
		Stream<HealthCheck> configuredChecks = config.stream()
				.flatMap(c -> c.getChecks().stream().map(configToLogic::getLogic));
		return Stream.concat(builtInChecks, configuredChecks).toList();
	}

	@Override
	protected void configure() {
		// Request scope gives each HTTP request its own service instance, which is why the
		// resource reaches it through a Provider.
		bind(ModuleReadinessService.class).in(RequestScoped.class);
		expose(ModuleReadinessService.class);

		// One NoMetadataProvider instance is shared by every injection of MetadataProvider.
		bind(MetadataProvider.class).toInstance(new NoMetadataProvider());
		expose(MetadataProvider.class);
	}
}
