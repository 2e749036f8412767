/*
 * Binds the authorization service interface to its implementation with one instance per HTTP
 * request and exposes only the interface from this private module.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.application.service.authorization.AuthorizationService;
import com.taldezo.iam.common.application.service.authorization.AuthorizationServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class AuthorizationServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(AuthorizationService.class).to(AuthorizationServiceImpl.class).in(RequestScoped.class);
        expose(AuthorizationService.class);
    }
}
