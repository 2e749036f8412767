/*
 * Exposes an optional TimeoutProvider for AirlockGatewayRolesConfig and nothing else; configure
 * adds no bindings.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.login.application.configuration.targetapp.AirlockGatewayRolesConfig;
import com.taldezo.iam.login.domain.model.targetapp.TimeoutProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(AirlockGatewayRolesConfig.class)
public class GenericWafCredentialProviderModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	@Exposed
	@Provides
	Optional<TimeoutProvider> provideTimeoutProvider(AirlockGatewayRolesConfig config, PluginConfigToLogic configToLogic) {
		// A null timeout provider config yields Optional.empty(); otherwise the config is
		// converted to its TimeoutProvider logic, so consumers must handle the absent case.
		return Optional.ofNullable(config.getTimeoutProvider()).map(configToLogic::getLogic);
	}

}
