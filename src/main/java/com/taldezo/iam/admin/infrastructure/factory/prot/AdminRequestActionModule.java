/*
 * Exposes a per-request String named RequestAction. Its value is computed from the JAX-RS request
 * context by RequestActionExtractor.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.common.infrastructure.filter.auth.RequestActionExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.ws.rs.container.ContainerRequestContext;

/**
 * Provides the request action extracted from the request context.
 */
public class AdminRequestActionModule extends PrivateModule {

    @Override
    protected void configure() {
        // no binds required
    }

    @Provides
    @RequestScoped
    @Named("RequestAction")
    @Exposed
    String provide(ContainerRequestContext requestContext) {
        return RequestActionExtractor.extractRequestAction(requestContext);
    }

}
