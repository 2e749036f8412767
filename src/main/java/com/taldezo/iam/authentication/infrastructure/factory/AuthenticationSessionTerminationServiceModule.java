package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.service.flow.session.AuthenticationSessionTerminationService;
import com.taldezo.iam.common.application.service.DefaultSessionTerminationService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

/**
 * This module configures the SessionTerminationService to be an authentication specific implementation.
 */
public final class AuthenticationSessionTerminationServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        // because we're a PrivateModule, elements of the DefaultSessionTerminationService need to be explicitly
        // bound here so that they can be injected into AuthenticationSessionTerminationService
        bind(DefaultSessionTerminationService.class).in(RequestScoped.class);

        // Request scoped, so one termination service per HTTP request. Only the interface is
        // exposed; the DefaultSessionTerminationService binding stays private to this module.
        bind(SessionTerminationService.class).to(AuthenticationSessionTerminationService.class).in(RequestScoped.class);
        expose(SessionTerminationService.class);
    }
}
