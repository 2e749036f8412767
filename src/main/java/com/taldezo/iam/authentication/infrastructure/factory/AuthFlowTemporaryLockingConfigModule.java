/*
 * Exposes the temporary locking config only when the current flow is an authentication flow with
 * temporary locking switched on. In every other case the result is empty.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfigSpec;
import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class AuthFlowTemporaryLockingConfigModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	@Provides
	@Exposed
	Optional<TemporaryLockingConfig> provideTemporaryLockingConfig(
			Optional<TargetApplicationsConfig> authenticationFlowsConfig, FlowConfig flowConfig) {
		// A flow of any other config type, or one with locking off, yields empty even when a
		// locking config exists.
		if (!isTemporaryLockingActive(flowConfig)) {
			return Optional.empty();
		}
		// This is empty too when there is no TargetApplicationsConfig or it holds no locking
		// config.
		return authenticationFlowsConfig.flatMap(TargetApplicationsConfig::getTemporaryLockingConfig);
	}

	private boolean isTemporaryLockingActive(FlowConfig flowConfig) {
		return (flowConfig instanceof AuthenticationFlowConfigSpec authFlowConfig) &&
				authFlowConfig.isTemporaryLockingActive();
	}
}
