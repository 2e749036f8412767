/*
 * Builds the request-scoped error page URI. It takes the error page from the SAML federation
 * config when a SAML config exists, falls back to the built-in UI error URI otherwise, and makes
 * the result absolute with the external view URI factory.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.taldezo.iam.saml2.domain.model.Saml2ErrorUri;
import com.taldezo.iam.saml2.infrastructure.idp.Saml2IdpSpaUrls;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.net.URI;
import java.util.Optional;

public class Saml2ErrorUriModule extends PrivateModule {

	@Override
	protected void configure() {
		// no binding
	}

	@Provides
	@Exposed
	@RequestScoped
	Saml2ErrorUri provideErrorUri(Optional<SamlConfig> samlConfig, AbsoluteExternalViewUriFactory externalUriFactory) {
		// The fallback applies only when SamlConfig itself is absent; for a present config,
		// getErrorPageUri's result is used as returned.
		URI errorUri = samlConfig.map(sc -> sc.getSamlFederationConfig().getErrorPageUri())
				.orElse(Saml2IdpSpaUrls.UI_ERROR_URI.uri());
		return new Saml2ErrorUri(externalUriFactory.createAbsoluteUri(errorUri));
	}

}
