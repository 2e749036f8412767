/*
 * For each SelectionOptionConfigForPublicSelfServiceFlows config, exposes the selection Option
 * held by that config; configure adds nothing, so this provider is the module's only binding.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.publicselfservice.application.configuration.selection.SelectionOptionConfigForPublicSelfServiceFlows;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(SelectionOptionConfigForPublicSelfServiceFlows.class)
public class PublicSelfServiceSelectionOptionModule extends PrivateModule {

	@Provides
    @Exposed
    Option provideOption(SelectionOptionConfigForPublicSelfServiceFlows config) {
    	// Not scoped, so every injection reads the option from the config again.
    	return config.getOption();
	}

	@Override
    protected void configure() {
    }
}
