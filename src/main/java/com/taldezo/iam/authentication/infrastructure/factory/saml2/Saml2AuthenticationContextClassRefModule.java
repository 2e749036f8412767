/*
 * Builds, once per HTTP request, the optional SAML 2.0 authentication context class reference for
 * the flow IdP. Each configured mapping is turned into a conditional entry that pairs plugin logic
 * made from the mapping's flow condition with the mapping's context URI. An optional default
 * context is built from the default URI. The resulting list's provide() call then yields the
 * Optional that is injected.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.domain.model.idp.Saml2AuthenticationContextClassRef;
import com.taldezo.iam.saml2.domain.model.idp.Saml2ConditionalAuthenticationContextClassRef;
import com.taldezo.iam.saml2.domain.model.idp.Saml2ConditionalAuthenticationContextClassRefList;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class Saml2AuthenticationContextClassRefModule extends PrivateModule {

	/**
	 * Request scope makes the list build once per request, so conditions that depend on request
	 * data are evaluated against the current request.
	 */
	@Provides
	@Exposed
	@RequestScoped
	Optional<Saml2AuthenticationContextClassRef> provideAuthenticationContextClassRef(
			final Saml2FlowIdpConfig config, final PluginConfigToLogic toLogic) {
		return Saml2ConditionalAuthenticationContextClassRefList.builder()
				.conditionalAuthenticationContexts(config.getAuthnContextMappings().stream()
						.map(mapping -> Saml2ConditionalAuthenticationContextClassRef
								.conditionalAuthenticationContext(
										toLogic.getLogic(mapping.getFlowCondition()),
										Saml2AuthenticationContextClassRef
										.authenticationContext(mapping.getAuthnContextUri())))
						.toList())
				.defaultAuthenticationContext(config.getDefaultAuthnContextUri()
						.map(Saml2AuthenticationContextClassRef::authenticationContext))
				.build()
				.provide();
	}

	@Override
	protected void configure() {
		// intentionally left blank
	}

}
