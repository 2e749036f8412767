/*
 * Resolves the admin app's state repository once per request by handing the configured state
 * repository plugin to PluginConfigToLogic and exposing the resulting logic as StateRepository.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Object mapper module that creates and exposes the state repository adminapp.
 */
public final class AdminappStateRepositoryModule extends PrivateModule {

	@Provides
	@Exposed
	@RequestScoped
	StateRepository provideStateRepository(Adminapp config, PluginConfigToLogic toLogic) {
		// The cast requires the configured plugin's logic to be a StateRepository; any other type
		// fails with a ClassCastException when a request first injects it.
		return (StateRepository) toLogic.getLogic(config.getStateRepository());
	}

	@Override
	protected void configure() {
		// NOP
	}
}
