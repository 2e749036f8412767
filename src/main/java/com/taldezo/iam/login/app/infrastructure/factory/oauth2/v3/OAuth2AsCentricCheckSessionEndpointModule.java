/*
 * Guice private module that binds the check-session endpoint service interface to its
 * implementation, with one instance per HTTP request. Only the interface is exposed to the
 * enclosing injector.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.v3;

import com.taldezo.iam.login.app.infrastructure.oauth2.authorization.OAuth2CheckSessionEndpointServiceImpl;
import com.taldezo.iam.oauth2.application.service.authorization.OAuth2CheckSessionEndpointService;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class OAuth2AsCentricCheckSessionEndpointModule extends PrivateModule {
    @Override
    protected void configure() {
        // Request scope gives each servlet request its own implementation instance, so Guice's
        // servlet request scope must be active whenever this binding is resolved.
        bind(OAuth2CheckSessionEndpointService.class).to(OAuth2CheckSessionEndpointServiceImpl.class)
                .in(RequestScoped.class);
        expose(OAuth2CheckSessionEndpointService.class);
    }
}
