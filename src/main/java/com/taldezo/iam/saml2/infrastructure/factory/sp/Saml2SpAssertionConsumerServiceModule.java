/*
 * Wires the SP assertion consumer service with one instance per request. It also supplies,
 * privately, the UI URI where SSO continues, so this URI binding cannot collide with URI bindings
 * in other modules.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.application.service.sp.Saml2SpAssertionConsumerService;
import com.taldezo.iam.saml2.infrastructure.sp.Saml2SpAssertionConsumerServiceImpl;
import com.taldezo.iam.saml2.infrastructure.sp.Saml2SpSpaUrls;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.net.URI;
import java.util.Optional;

public final class Saml2SpAssertionConsumerServiceModule extends PrivateModule {

	@Provides
	URI provideUiSsoContinuationUri(Optional<SamlConfig> samlConfig) {
		// A custom SP init URI from the SAML config overrides the default UI SSO init URI; the
		// Optional config is passed through checkPresent first.
		return ServiceConfigurationException.checkPresent(samlConfig, "No SAML2 configuration")
				.getCustomSpInitUri()
				.orElse(Saml2SpSpaUrls.UI_SSO_INIT_URI.uri());
	}

	@Override
	protected void configure() {
		bind(Saml2SpAssertionConsumerService.class).to(Saml2SpAssertionConsumerServiceImpl.class).in(RequestScoped.class);
		expose(Saml2SpAssertionConsumerService.class);
	}
}
