/*
 * Makes the current request's action string injectable under the name "RequestAction", extracted
 * from the JAX-RS request context.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.filter.auth.RequestActionExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.ws.rs.container.ContainerRequestContext;

public class TransactionApprovalRequestActionModule extends PrivateModule {

    @Override
    protected void configure() {
        // nothing to do
    }

    @SuppressWarnings({"unused", "UnusedMethod"})
    @Provides @RequestScoped @Named("RequestAction") @Exposed
    String provideRequestAction(ContainerRequestContext requestContext) {
        // Because the value is request scoped, extraction runs once per request and the string is
        // reused within it; injecting it outside an active request scope fails, and injection
        // points need the exact @Named qualifier.
        return RequestActionExtractor.extractRequestAction(requestContext);
    }
}
