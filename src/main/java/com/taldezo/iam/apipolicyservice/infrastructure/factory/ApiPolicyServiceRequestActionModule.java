/*
 * Publishes the current request's action as a request-scoped String named RequestAction, extracted
 * once per request from the JAX-RS request context.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.filter.auth.RequestActionExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.ws.rs.container.ContainerRequestContext;

public class ApiPolicyServiceRequestActionModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Named("RequestAction")
	@Exposed
	String provideRequestAction(ContainerRequestContext requestContext) {
		return RequestActionExtractor.extractRequestAction(requestContext);
	}

	/**
	 * Left empty because all bindings come from the provider method; PrivateModule still requires
	 * configure to be overridden.
	 */
	@Override
	protected void configure() {
	}
}
