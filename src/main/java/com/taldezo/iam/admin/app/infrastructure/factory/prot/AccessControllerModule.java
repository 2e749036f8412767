/*
 * Exposes the access controller from the Adminapp access-control configuration, wrapped in an
 * Optional.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class AccessControllerModule extends PrivateModule {

    /**
     * Request-scoped, so the configuration is read once per HTTP request; Optional.of throws
     * NullPointerException on a null controller, so this Optional is never empty.
     */
    @Provides
    @RequestScoped
    @Exposed
    Optional<AccessController> getAccessController(Adminapp adminapp) {
        return Optional.of(adminapp.getAccessControl().getAccessController());
    }

    @Override
    protected void configure() {
        // no guice configuration
    }
}
