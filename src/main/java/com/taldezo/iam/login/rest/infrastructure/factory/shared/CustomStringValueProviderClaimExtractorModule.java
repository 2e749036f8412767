/*
 * Guice private module that, for a CustomStringValueProviderClaimConfig, exposes three bindings
 * read from that config: the claim name, the optional claim condition and a string ValueProvider.
 * Each provider method takes the config as an injected parameter, configure adds nothing, and the
 * module keeps no state of its own.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomStringValueProviderClaimConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CustomStringValueProviderClaimConfig.class)
public final class CustomStringValueProviderClaimExtractorModule extends PrivateModule {

	@Exposed
	@Provides
	String provideClaimName(CustomStringValueProviderClaimConfig config) {
		// Bound without a qualifier, so this is the plain String that consumers of the module's
		// exposed bindings receive.
		return config.getClaimName();
	}

	@Exposed
	@Provides
	Optional<ClaimCondition> provideCondition(CustomStringValueProviderClaimConfig config) {
		return config.getClaimCondition();
	}

	@Exposed
	@Provides
	ValueProvider<String> provideStringValue(CustomStringValueProviderClaimConfig config, PluginConfigToLogic toLogic) {
		// The config holds only the provider's plugin configuration, and PluginConfigToLogic
		// yields the runtime ValueProvider for it.
		return toLogic.getLogic(config.getStringProvider());
	}

	@Override
	protected void configure() {
	}

}
