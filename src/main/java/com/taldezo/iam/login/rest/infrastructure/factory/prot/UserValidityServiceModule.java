/*
 * Exposes UserAuthorizationValidityService, backed by UserAuthorizationValidityServiceImpl, with
 * one instance per HTTP request. Only the interface is exposed, so this module does not let
 * callers inject the implementation class.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.login.application.service.validity.UserAuthorizationValidityService;
import com.taldezo.iam.login.application.service.validity.UserAuthorizationValidityServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class UserValidityServiceModule extends PrivateModule {
    @Override
    protected void configure() {
        bind(UserAuthorizationValidityService.class)
                .to(UserAuthorizationValidityServiceImpl.class)
                .in(RequestScoped.class);
        expose(UserAuthorizationValidityService.class);
    }
}
