/*
 * Packs the parameter name and the append-country flag from LanguageQueryParameterAppenderConfig
 * into one LanguageQueryParameterAppenderSettings value and exposes it; there are no other
 * bindings.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.location.transform.LanguageQueryParameterAppenderConfig;
import com.taldezo.iam.login.domain.model.location.transform.LanguageQueryParameterAppenderSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(LanguageQueryParameterAppenderConfig.class)
public class LanguageQueryParameterAppenderModule extends PrivateModule {

	@Provides
	@Exposed
	LanguageQueryParameterAppenderSettings provideLanguageQueryParameterAppenderSettings(LanguageQueryParameterAppenderConfig config) {
		// Unscoped, so each injection gets a new settings object built from the same config
		// values.
		return new LanguageQueryParameterAppenderSettings(config.getParameterName(), config.isAppendCountry());
	}

	@Override
	protected void configure() {
	}

}
