/*
 * Binds ProtectedHelpdeskLogger to ProtectedRestHelpdeskLogger with one instance per HTTP request.
 * Only the interface is exposed, so the implementation class stays hidden in this private module.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.login.rest.infrastructure.logger.ProtectedHelpdeskLogger;
import com.taldezo.iam.login.rest.infrastructure.logger.ProtectedRestHelpdeskLogger;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class ProtectedHelpdeskLoggerModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(ProtectedHelpdeskLogger.class).to(ProtectedRestHelpdeskLogger.class).in(RequestScoped.class);
        expose(ProtectedHelpdeskLogger.class);
    }
}
