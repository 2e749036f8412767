/*
 * Binds WafSessionIdRepository to WafSessionIdPrincipalRepository for each request and exposes
 * only the interface.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.login.domain.service.existingsessionbehavior.WafSessionIdPrincipalRepository;
import com.taldezo.iam.login.domain.service.existingsessionbehavior.WafSessionIdRepository;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class WafSessionIdRepositoryModule extends PrivateModule {
    @Override
    protected void configure() {
        // Request scope gives each HTTP request one instance, shared by all injections during that
        // request. Injecting it outside a request fails in Guice servlet.
        bind(WafSessionIdRepository.class).to(WafSessionIdPrincipalRepository.class).in(RequestScoped.class);
        expose(WafSessionIdRepository.class);

    }
}
