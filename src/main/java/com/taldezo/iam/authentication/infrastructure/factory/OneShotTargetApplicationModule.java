/*
 * Describes a one-shot target application to the rest of the system, selected by
 * OneShotTargetApplicationConfig. The application id and authentication flow come from the config,
 * while the type is fixed to ONE_SHOT and both the authorization flow and the URI-based
 * application selector are always empty, so consumers must handle their absence. Every binding is
 * exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfigSpec;
import com.taldezo.iam.authentication.application.configuration.AuthorizationFlowConfig;
import com.taldezo.iam.authentication.application.configuration.targetapp.OneShotTargetApplicationConfig;
import com.taldezo.iam.authentication.domain.model.targetapp.TargetApplication;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.login.api.domain.model.targetapp.URIBasedApplicationSelector;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(OneShotTargetApplicationConfig.class)
public final class OneShotTargetApplicationModule extends PrivateModule {

	@Provides
	@Exposed
	ApplicationId applicationId(OneShotTargetApplicationConfig config) {
		return config.getApplicationId();
	}

	@Provides
	@Exposed
	AuthenticationFlowConfigSpec authenticationFlowConfig(OneShotTargetApplicationConfig config) {
		return config.getAuthenticationFlow();
	}

	@Provides
	@Exposed
	Optional<AuthorizationFlowConfig> authorizationFlowConfig() {
		return Optional.empty();
	}

	@Provides
	@Exposed
	TargetApplication.TargetApplicationType provideTargetApplicationType() {
		return TargetApplication.TargetApplicationType.ONE_SHOT;
	}

	@Provides
	@Exposed
	Optional<URIBasedApplicationSelector> provideURIBasedApplicationSelector() {
		return Optional.empty();
	}

	@Override
	protected void configure() {
	}
}
