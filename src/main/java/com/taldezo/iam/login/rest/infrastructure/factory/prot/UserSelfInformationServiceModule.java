/*
 * Makes UserSelfInformationService injectable outside this private module, and Guice builds one
 * instance per HTTP request from the concrete class.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.login.rest.infrastructure.service.user.UserSelfInformationService;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class UserSelfInformationServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(UserSelfInformationService.class).in(RequestScoped.class);
        expose(UserSelfInformationService.class);
    }


}
