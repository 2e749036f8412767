/*
 * Exposes ContextDataAdminService, implemented by ContextDataAdminServiceImpl, with one instance
 * per request.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.user.ContextDataAdminService;
import com.taldezo.iam.admin.application.service.user.ContextDataAdminServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class ContextDataAdminServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        // RequestScoped needs an active servlet request when the service is resolved.
        bind(ContextDataAdminService.class).to(ContextDataAdminServiceImpl.class).in(RequestScoped.class);
        expose(ContextDataAdminService.class);
    }
}
