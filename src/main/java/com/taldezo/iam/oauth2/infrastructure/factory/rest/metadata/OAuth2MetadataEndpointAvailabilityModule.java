/*
 * Decides once per HTTP request whether the OAuth 2.0 metadata endpoint is available, true exactly
 * when the authorization server config yields metadata endpoint settings. Those settings are
 * computed from the reporting service and the client authentication methods, which a private
 * provider obtains from the plugin configured for token endpoint client authentication. Only the
 * availability result is exposed.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.metadata;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.oauth2.infrastructure.validation.availability.OAuth2MetadataEndpointAvailability;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;

public final class OAuth2MetadataEndpointAvailabilityModule extends PrivateModule {

	/**
	 * The settings themselves are discarded; an empty list goes in as the second argument, and the
	 * boolean reflects only whether a value came back.
	 */
	@Exposed
	@Provides
	@RequestScoped
	OAuth2MetadataEndpointAvailability provideOAuth2MetadataEndpointAvailability(
			final OAuth2AuthorizationServerConfigSpec configSpec,
			final OAuth2ReportingService oAuth2ReportingService,
			final List<ClientAuthenticationMethod> supportedClientAuthenticationMethods) {
		return new OAuth2MetadataEndpointAvailability(
				configSpec.getMetadataEndpointSettings(oAuth2ReportingService, List.of(),
						supportedClientAuthenticationMethods).isPresent());
	}

	/**
	 * Kept private to this module, which lets a sibling module bind the same list type without a
	 * duplicate binding error.
	 */
	@Provides
	List<ClientAuthenticationMethod> provideClientAuthenticationMethods(
			final PluginConfigToLogic pluginConfigToLogic, final OAuth2AuthorizationServerConfigSpec configSpec) {
		final OAuth2ClientAuthentication clientAuthentication = pluginConfigToLogic.getLogic(
				configSpec.getTokenEndpointClientAuthentication());
		return clientAuthentication.supportedAuthenticationMethods();
	}

	@Override
	protected void configure() {

	}
}
