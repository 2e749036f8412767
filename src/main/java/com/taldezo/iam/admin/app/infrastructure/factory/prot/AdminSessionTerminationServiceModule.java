/*
 * Binds the session termination interface to the admin app's implementation with one instance per
 * HTTP request, and exposes only the interface key to other modules.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.service.AdminappSessionTerminationService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class AdminSessionTerminationServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(SessionTerminationService.class).to(AdminappSessionTerminationService.class).in(RequestScoped.class);
        expose(SessionTerminationService.class);
    }
}
