/*
 * Sets up and tears down the per-request ELOG log context around each JAX-RS request. On the
 * request side it builds an ApiPolicyServiceLogContextInitializer from the servlet request and the
 * optional correlation ID settings, initializes the context, then records the configuration
 * context. On the response side it clears the whole log context, so entries from one request are
 * not carried into the next.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.filter;

import com.taldezo.iam.apipolicyservice.infrastructure.log.ApiPolicyServiceLogContextInitializer;
import com.taldezo.iam.common.domain.model.logs.CorrelationIdSettings;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

/**
 * Initializes the ELOG log context for request threads, which holds data that is dedicated to a request.
 * <p>
 * The log context is cleared again in the response filter.
 */
@Provider
@Priority(149)
public class ApiPolicyServiceLogContextFilter implements ContainerRequestFilter, ContainerResponseFilter {

	private final jakarta.inject.Provider<HttpServletRequest> request;
	private final jakarta.inject.Provider<ConfigurationContext> configurationContext;
	private final jakarta.inject.Provider<Optional<CorrelationIdSettings>> correlationIdSettings;

	@Inject
	public ApiPolicyServiceLogContextFilter(jakarta.inject.Provider<HttpServletRequest> request,
			jakarta.inject.Provider<ConfigurationContext> configurationContext,
			jakarta.inject.Provider<Optional<CorrelationIdSettings>> correlationIdSettings) {
		this.request = request;
		this.configurationContext = configurationContext;
		this.correlationIdSettings = correlationIdSettings;
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// updateConfigurationContext runs even when ensureInitialized returns early, because that
		// method returns this in both cases, so the configuration entry is refreshed on every
		// pass.
		ApiPolicyServiceLogContextInitializer.from(request.get(), correlationIdSettings.get())
				.ensureInitialized()
				.updateConfigurationContext(configurationContext.get());
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// Clearing drops every entry, including the request ID, session ID, correlation ID, client
		// IP and configuration context put there on the request side.
		ELoggerFactory.getLogContext().clear();
	}
}
