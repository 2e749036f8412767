/*
 * Builds the OpenID Connect Discovery service from the authorization server configuration,
 * exposing only the finished service. The token endpoint's client authentication plugin supplies
 * the list of supported client authentication methods. That list, the configured valid languages
 * and the reporting service go into the discovery metadata settings. The settings and a URI
 * composer then make one discovery service per HTTP request. The settings and method list stay
 * private to this module.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.service.metadata.OpenIdConnectDiscoveryService;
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

public final class OpenIdConnectDiscoveryServiceModule extends PrivateModule {

    /**
     * Not scoped, so it runs on each injection; in practice that is once per request, since the
     * only consumer here is request scoped. The message is what checkPresent reports when the
     * configuration yields no discovery settings, which means the endpoint is not configured.
     */
    @Provides
    OAuth2MetadataSettings provideDiscoveryMetadataSettings(
            OAuth2AuthorizationServerConfigSpec configSpec,
            OAuth2ReportingService reportingService,
            LocalePreferenceConfiguration localePreferenceConfiguration,
            List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
        return ServiceConfigurationException.checkPresent(configSpec.openIdConnectDiscoverySettings(reportingService, uiLocales(localePreferenceConfiguration), supportedAuthenticationMethods),
                "OpenID Connect Discovery endpoint not available.");
    }

    /**
     * Resolves the plugin configured for token endpoint client authentication into its logic
     * object and asks it which methods it accepts. This private binding is the source of the
     * method list above.
     */
    @Provides
    List<ClientAuthenticationMethod> provideClientAuthenticationMethods(PluginConfigToLogic cfgToLogic, OAuth2AuthorizationServerConfigSpec configSpec) {
        final OAuth2ClientAuthentication logic = cfgToLogic.getLogic(configSpec.getTokenEndpointClientAuthentication());
        return logic.supportedAuthenticationMethods();
    }

    /**
     * Keeps the order of the valid languages, one UILocale per language; no languages gives an
     * empty list.
     */
    private List<UILocale> uiLocales(LocalePreferenceConfiguration localePreferenceConfiguration) {
        return localePreferenceConfiguration.getValidLanguages().stream()
                .map(UILocale::new)
                .collect(Collectors.toList());
    }

    @Provides
    @RequestScoped
    @Exposed
    OpenIdConnectDiscoveryService provideDiscoveryService(OAuth2MetadataSettings metadataSettings, OAuth2AsCentricEndpointUriComposer uriComposer) {
        return new OpenIdConnectDiscoveryService(metadataSettings, uriComposer);
    }

    /**
     * Everything is bound through the provider methods, so there is nothing to add here.
     */
    @Override
    protected void configure() {
    }

}
