/*
 * Exposes the identity and flows of a target application from TargetApplicationConfig: its
 * ApplicationId, its authentication flow, its optional authorization flow and its application
 * type. All bindings are @Exposed providers, so the private module hides nothing.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfigSpec;
import com.taldezo.iam.authentication.application.configuration.AuthorizationFlowConfig;
import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig;
import com.taldezo.iam.authentication.domain.model.targetapp.TargetApplication;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(TargetApplicationConfig.class)
public final class TargetApplicationModule extends PrivateModule {

	@Provides
	@Exposed
	ApplicationId applicationId(TargetApplicationConfig config) {
		return config.getApplicationId();
	}

	@Provides
	@Exposed
	AuthenticationFlowConfigSpec authenticationFlowConfig(TargetApplicationConfig config) {
		return config.getAuthenticationFlow();
	}

	@Provides
	@Exposed
	Optional<AuthorizationFlowConfig> authorizationFlowConfig(TargetApplicationConfig config) {
		// Passed through from config as it stands; an empty Optional means no authorization flow
		// is configured.
		return config.getAuthorizationFlow();
	}
	@Provides
	@Exposed
	TargetApplication.TargetApplicationType provideTargetApplicationType(){
		// Always STANDARD, whatever the config says; this module never reads a type from
		// configuration.
		return TargetApplication.TargetApplicationType.STANDARD;
	}

	/**
	 * Left empty because the providers above supply every binding.
	 */
	@Override
	protected void configure() {

	}
}
