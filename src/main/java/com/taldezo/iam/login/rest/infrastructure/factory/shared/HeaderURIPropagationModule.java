/*
 * For HeaderURIPropagationConfig, exposes the configured header name as an unqualified String; the
 * module has no other bindings.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.location.propagate.HeaderURIPropagationConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(HeaderURIPropagationConfig.class)
public class HeaderURIPropagationModule extends PrivateModule {

	@Provides
	@Exposed
	String provideHeaderName(HeaderURIPropagationConfig config) {
		return config.getHeaderName();
	}

	@Override
	protected void configure() {
		// nothing to do
	}
}
