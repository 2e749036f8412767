/*
 * Exposes the Option held by a SelectionOptionConfig so that bindings outside this private module
 * can inject it; configure() binds nothing.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(SelectionOptionConfig.class)
public class AuthenticationSelectionOptionModule extends PrivateModule {

	@Provides
	@Exposed
	Option provideOption(SelectionOptionConfig selectionOptionConfig) {
		// The provider is unscoped, so the config's getter is called on every injection.
		return selectionOptionConfig.getOption();
	}

	@Override
	protected void configure() {
		// nothing to configure
	}
}
