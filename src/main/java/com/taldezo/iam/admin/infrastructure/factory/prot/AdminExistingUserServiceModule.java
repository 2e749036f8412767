/*
 * Binds ExistingUserService to AdminExistingUserService with one instance per request. The binding
 * is exposed so code outside this private module can inject the interface.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.infrastructure.validation.AdminExistingUserService;
import com.taldezo.iam.admin.infrastructure.validation.ExistingUserService;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

/**
 * Binds the {@link ExistingUserService}.
 */
public final class AdminExistingUserServiceModule extends PrivateModule {

    // methods

    @Override
    protected void configure() {

        bind(ExistingUserService.class).to(AdminExistingUserService.class).in(RequestScoped.class);
        expose(ExistingUserService.class);
    }
}
