/*
 * Exposes the admin app's REST configuration, falling back to a built-in default when Adminapp has
 * none, plus several optional sub-configurations read straight from Adminapp. RestConfigSpec is
 * linked to AdminappRestConfigSpec, so code asking for the generic type gets the same per-request
 * object as code asking for the admin-specific one. Most values are request-scoped; the user trail
 * configuration is unscoped and read again on every injection.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.AdminappRestConfig;
import com.taldezo.iam.admin.application.configuration.AdminappRestConfigSpec;
import com.taldezo.iam.admin.application.configuration.analytics.LicenseAnalyticsConfig;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.application.configuration.logging.CorrelationIdSettingsConfig;
import com.taldezo.iam.common.application.configuration.usertrail.UserTrailLogRepositoryConfig;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Module to expose {@link AdminappRestConfigSpec} and related components to the app.
 */
public class AdminappRestConfigModule extends PrivateModule {

	/**
	 * Built once when the class loads, from the builder's default values, and shared by every
	 * request whose Adminapp has no REST config.
	 */
	private static final AdminappRestConfig DEFAULT_REST_CONFIG =
		PluginPropertyBuilderInitializer.builder(AdminappRestConfig.AdminappRestConfigBuilder.class).build();

	@Provides
	@RequestScoped
	@Exposed
	AdminappRestConfigSpec provideAdminappRestConfigSpec(Adminapp adminapp) {
		// Empty REST config in Adminapp yields the shared default, so this provider never returns
		// an empty value.
		return adminapp.getRestConfig().orElse(DEFAULT_REST_CONFIG);
	}

	@Provides
	@RequestScoped
	@Exposed
	Optional<RestConfigSpec> provideOptionalRestConfigSpec(Adminapp adminapp) {
		// Calls the provider method directly instead of going through the injector, so the spec is
		// computed again rather than taken from the request-scoped binding; the Optional always
		// holds a value because of the default fallback.
		return Optional.of(provideAdminappRestConfigSpec(adminapp));
	}

    @Exposed
    @Provides
    @RequestScoped
    Optional<AirlockGatewayConfig> provideAirlockConfig(Adminapp config) {
        return config.getGatewayConfig();
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<AirlockMicrogatewayConfig> provideAirlockMgwSettings(Adminapp adminapp) {
        return adminapp.getMicrogatewayConfig();
    }

	@Provides
	@RequestScoped
	@Exposed
	ConfigurationContext provideConfigurationContext() {
		// Uses the default configuration context, not one derived from Adminapp.
		return ConfigurationContext.defaultContext();
	}

	@Provides
	@Exposed
	Optional<UserTrailLogRepositoryConfig> provideUserTrailLogsConfiguration(Adminapp adminappConfig) {
		// Without a scope annotation the getter is called again at each injection.
		return adminappConfig.getUserTrailLogRepositoryConfig();
	}

	@Exposed
	@Provides
	@RequestScoped
	Optional<CorrelationIdSettingsConfig> provideCorrelationIdSettingsConfig(Adminapp adminapp) {
		return adminapp.getCorrelationIdSettingsConfig();
	}

	@Exposed
	@Provides
	@RequestScoped
	Optional<LicenseAnalyticsConfig> proviceLicenseAnalytics(Adminapp adminapp) {
		return adminapp.getLicenseAnalytics();
	}

	@Override
	protected void configure() {
		// The linked binding resolves through the exposed AdminappRestConfigSpec provider, so
		// generic consumers see the configured spec or the default.
		bind(RestConfigSpec.class)
			.to(AdminappRestConfigSpec.class)
			.in(RequestScoped.class);
		expose(RestConfigSpec.class);
	}
}
