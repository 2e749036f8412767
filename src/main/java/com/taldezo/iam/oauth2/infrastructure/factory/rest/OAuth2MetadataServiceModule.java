/*
 * A Guice private module exposes a request-scoped OAuth2MetadataService, assembled from private
 * pieces. The supported client authentication methods come from the token endpoint's client
 * authentication plugin. Those methods, the reporting service and UI locales built from the valid
 * languages are passed to the config spec to produce OAuth2MetadataSettings. The service then
 * combines these settings with the per-request endpoint URI composer from another module.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.service.metadata.OAuth2MetadataService;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2AsCentricEndpointUriComposer;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataSettings;
import com.taldezo.iam.oauth2.domain.model.metadata.UILocale;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.stream.Collectors;

public final class OAuth2MetadataServiceModule extends PrivateModule {
	
	@Provides
	OAuth2MetadataSettings provideOAuth2MetadataSettings(OAuth2AuthorizationServerConfigSpec configSpec, OAuth2ReportingService reportingService, LocalePreferenceConfiguration localePreference,
			List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
		// The config spec returns the settings only when the metadata endpoint is available. When
		// it is not, a ServiceConfigurationException is thrown with this message, so the service
		// cannot be built without metadata settings.
		return ServiceConfigurationException.checkPresent(configSpec.getMetadataEndpointSettings(reportingService, uiLocales(localePreference), supportedAuthenticationMethods), "OAuth 2.0 Metadata endpoint not available.");
	}
	
	@Provides
	List<ClientAuthenticationMethod> provideClientAuthenticationMethods(PluginConfigToLogic pluginConfigToLogic, OAuth2AuthorizationServerConfigSpec configSpec) {
		// The token endpoint's client authentication config is turned into its plugin logic, and
		// that logic reports which authentication methods it supports.
		return pluginConfigToLogic.<OAuth2ClientAuthentication>getLogic(configSpec.getTokenEndpointClientAuthentication()).supportedAuthenticationMethods();
	}
	
	private List<UILocale> uiLocales(LocalePreferenceConfiguration localePreference) {
		// Each valid language becomes one UILocale in the same order. An empty language list
		// yields an empty locale list.
		return localePreference.getValidLanguages().stream()
				.map(UILocale::new)
				.collect(Collectors.toList());
	}
	
	@Exposed
	@Provides
	@RequestScoped
	OAuth2MetadataService provideOAuth2MetadataService(OAuth2MetadataSettings metadataSettings, OAuth2AsCentricEndpointUriComposer uriComposer) {
		// The service is request scoped because the URI composer depends on the current request
		// path.
		return new OAuth2MetadataService(metadataSettings, uriComposer);
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
