package com.taldezo.iam.apipolicyservice.app.infrastructure.factory;

import com.taldezo.iam.apipolicyservice.app.infrastructure.Configuration;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides the {@link ConfigurationContext} from the {@link HttpServletRequest},
 * falling back to the default context if none can be extracted.
 */
public class ApiPolicyServiceConfigurationContextModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    ConfigurationContext provideConfigurationContext(final HttpServletRequest request) {
        // The extractor always comes from the default context's config, because the request's own
        // context is not known yet; this fails if the default context has no config.
        final ContextExtractor contextExtractor = Configuration.getInstance()
                .getApiPolicyServiceAppConfig(ConfigurationContext.defaultContext()).getContextExtractor();
        // Requests with no extractable context fall back to the default context.
        return contextExtractor.<ConfigurationContext>getContext(request)
                .orElse(ConfigurationContext.defaultContext());
    }

    @Override
    protected void configure() {
        // bind only the provider !
    }
}
