/*
 * Guice private module that binds the Cache-Control response header service per request and
 * exposes only its interface. Privately it builds the header value per request from the JWKS login
 * app configuration.
 */
package com.taldezo.iam.login.app.infrastructure.factory.pub;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.domain.model.response.CacheControlResponseHeader;
import com.taldezo.iam.common.infrastructure.response.CacheControlResponseHeaderService;
import com.taldezo.iam.common.infrastructure.response.CacheControlResponseHeaderServiceImpl;
import com.taldezo.iam.login.app.misc.configuration.JwksLoginappConfig;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class CacheControlResponseHeaderServiceModule extends PrivateModule {

    @Provides
    @RequestScoped
    CacheControlResponseHeader provideCacheControlResponseHeader(Optional<JwksLoginappConfig> config) {
        // The JWKS config is optional in the injector. When it is absent, resolving the header
        // throws a configuration exception during the request rather than at startup.
        var jwksConfig = config
                .orElseThrow(() -> new ServiceConfigurationException("JwksLoginappConfig not configured."));
        return new CacheControlResponseHeader(jwksConfig.getCacheControlResponseHeader());
    }

    @Override
    protected void configure() {
        // The service is request scoped, like the header provider above, so both are resolved anew
        // for each servlet request.
        bind(CacheControlResponseHeaderService.class).to(CacheControlResponseHeaderServiceImpl.class)
                .in(RequestScoped.class);
        expose(CacheControlResponseHeaderService.class);
    }
}
