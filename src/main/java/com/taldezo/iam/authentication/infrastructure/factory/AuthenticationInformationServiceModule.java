/*
 * Provides the FlowCondition that decides whether authentication information is accessible, and
 * binds and exposes AuthenticationInformationService. The condition itself is not exposed, so only
 * bindings inside this private module can inject it.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.authentication.application.service.AuthenticationInformationService;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.domain.model.selection.condition.AlwaysFalseCondition;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * This module configures infrastructure components related to the {@link AuthenticationInformationService}.
 */
public class AuthenticationInformationServiceModule extends PrivateModule {

	/**
	 * One shared instance, returned whenever no target application config is present.
	 */
	private static final AlwaysFalseCondition ALWAYS_FALSE_CONDITION = new AlwaysFalseCondition();

	@Provides
	FlowCondition provideAuthenticationInformationAccessibleCondition(
		Optional<TargetApplicationsConfig> authenticationConfig, PluginConfigToLogic pluginConfigToLogic
	) {
		if (authenticationConfig.isEmpty()) {
			return ALWAYS_FALSE_CONDITION;
		}

		// PluginConfigToLogic turns the configured condition into its logic object; the cast
		// throws ClassCastException if that logic is not a FlowCondition.
		return (FlowCondition) pluginConfigToLogic.getLogic(
			authenticationConfig.get().getAuthenticationInformationAccessibleCondition()
		);
	}

	@Override
	protected void configure() {
		bind(AuthenticationInformationService.class);
		expose(AuthenticationInformationService.class);
	}
}
