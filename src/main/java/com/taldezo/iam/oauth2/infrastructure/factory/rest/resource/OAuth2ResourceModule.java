/*
 * Builds the resource served by a request: the resource name picks one entry from the endpoint
 * config's resource list. Each provider config in that entry is turned into its logic through the
 * plugin lookup, and the resulting providers plus the required scopes form the resource. The
 * config lookup is private; only the finished resource is exposed.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2ResourceConfig;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2ResourceEndpointConfig;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2Resource;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceName;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.stream.Collectors;

public final class OAuth2ResourceModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    OAuth2Resource provideOAuth2Resource(final OAuth2ResourceConfig resourceConfig, final PluginConfigToLogic plc) {
        // Provider order follows the config list; a plugin whose logic is not a resource provider
        // fails at this cast with a ClassCastException.
        final List<OAuth2ResourceProvider> providers = resourceConfig.getResourceProviders().stream().map(
                config -> (OAuth2ResourceProvider) plc.getLogic(config)
        ).collect(Collectors.toList());
        // Converts the configured scope values into scope objects required to access this
        // resource.
        return new OAuth2Resource(providers, OAuth2Scope.convertToScopes(resourceConfig.getRequiredScopes()));
    }

    @Provides
    OAuth2ResourceConfig provideOAuth2ResourceConfig(
            final OAuth2ResourceEndpointConfig endpointConfig,
            final OAuth2ResourceName resourceName) {
        // With duplicate names the first configured entry wins; with no match a FailureException
        // names the requested resource, quoted through LogUtil for logging.
        return endpointConfig.getResources().stream().filter(resource ->
                resource.getResourceName().equals(resourceName.getName())
        ).findFirst().orElseThrow(() -> new FailureException(
                "No OAuth 2.0 resource configuration for name " + LogUtil.logSafeQuote(resourceName.getName()) + " found"));
    }

    @Override
    protected void configure() {

    }

}
