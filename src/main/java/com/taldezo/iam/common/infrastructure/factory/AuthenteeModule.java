/*
 * Publishes, for each HTTP request, the optional authenticated party taken from the JAX-RS
 * security context, under the name held in AUTHENTEE.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.application.authentication.IamSecurityContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Optional;

public final class AuthenteeModule extends PrivateModule {

    public static final String AUTHENTEE = "authentee";

    @Provides
    @RequestScoped
    @Named(AUTHENTEE)
    @Exposed
    Optional<Authentee> provide(SecurityContext securityContext) {
        // Request scope means the security context is read once per request and the same Optional
        // is reused within it.
        return IamSecurityContext.extractAuthenteeFromSecurityContext(securityContext);
    }

    @Override
    public void configure() {
        // nothing to configure
    }
}
