/*
 * Decides once per HTTP request whether the OpenID Connect discovery endpoint is available, by
 * asking the authorization server config for discovery settings and checking only whether any are
 * present. The supported client authentication methods feed that check; a second provider derives
 * them from the configured token endpoint client authentication plugin. Only the availability
 * object leaves this private module, so the method list stays internal.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.discovery;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OpenIdConnectDiscoveryEndpointAvailability;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

public final class OpenIdConnectDiscoveryEndpointAvailabilityModule extends PrivateModule {

	/**
	 * Built fresh per request from the current config; the empty list passed as the second
	 * argument has no effect on the outcome, because only presence of the returned settings is
	 * kept.
	 */
	@Exposed
	@Provides
	@RequestScoped
	OpenIdConnectDiscoveryEndpointAvailability provideOpenIdConnectDiscoveryEndpointAvailability(
			final OAuth2AuthorizationServerConfigSpec configSpec,
			final OAuth2ReportingService oAuth2ReportingService,
			final List<ClientAuthenticationMethod> supportedClientAuthenticationMethods) {
		return new OpenIdConnectDiscoveryEndpointAvailability(
				configSpec.openIdConnectDiscoverySettings(oAuth2ReportingService, List.of(),
						supportedClientAuthenticationMethods).isPresent());
	}

	/**
	 * Not exposed, so this list binding is visible only inside this private module and cannot
	 * collide with other modules binding the same list type. It resolves the configured plugin to
	 * its logic and asks that logic for the methods it supports.
	 */
	@Provides
	List<ClientAuthenticationMethod> provideClientAuthenticationMethods(
			final PluginConfigToLogic pluginConfigToLogic, final OAuth2AuthorizationServerConfigSpec configSpec) {
		final OAuth2ClientAuthentication clientAuthentication = pluginConfigToLogic.getLogic(
				configSpec.getTokenEndpointClientAuthentication());
		return clientAuthentication.supportedAuthenticationMethods();
	}

	/**
	 * Left empty because every binding here comes from the annotated provider methods.
	 */
	@Override
	protected void configure() {

	}
}
