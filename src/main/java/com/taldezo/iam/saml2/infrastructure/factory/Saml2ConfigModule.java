/*
 * Derives the flow IDP settings from the optional SAML configuration once per request. It exposes
 * two forms: an optional one, and a required one built from it that goes through a configuration
 * check with an error message for the missing case.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class Saml2ConfigModule extends PrivateModule {

	@Override
	protected void configure() {
		// no binding
	}

	@Provides
	@Exposed
	@RequestScoped
	Optional<Saml2FlowIdpConfig> provideOptionalSamlFlowIdpConfig(Optional<SamlConfig> samlConfig) {
		// Empty when SamlConfig is absent and also when it holds no flow IDP settings, since
		// flatMap collapses both cases into one empty result.
		return samlConfig.flatMap(SamlConfig::getSamlFlowIdpSettings);
	}

	@Provides
	@Exposed
	@RequestScoped
	Saml2FlowIdpConfig provideSamlFlowIdpConfig(Optional<Saml2FlowIdpConfig> optionalIdpConfig) {
		return ServiceConfigurationException.checkPresent(optionalIdpConfig,
				"SAML2 with flow IDP settings is not configured.");
	}

}
