/*
 * For LocationAsQueryParameterToBaseURIAppenderConfig, exposes the base URI parsed from the config
 * and the parameter name as an unqualified String.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.location.transform.LocationAsQueryParameterToBaseURIAppenderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.net.URI;

@ModuleForConfig(LocationAsQueryParameterToBaseURIAppenderConfig.class)
public class LocationAsQueryParameterToBaseURIAppenderModule extends PrivateModule {

	@Provides
	@Exposed
	URI provideBaseURI(LocationAsQueryParameterToBaseURIAppenderConfig config) {
		// URI.create throws IllegalArgumentException on a malformed base URI when this binding is
		// provisioned.
		return URI.create(config.getBaseURI());
	}

	@Provides
	@Exposed
	String provideParameterName(LocationAsQueryParameterToBaseURIAppenderConfig config) {
		return config.getParameterName();
	}

	@Override
	protected void configure() {
		// nothing to do
	}
}
