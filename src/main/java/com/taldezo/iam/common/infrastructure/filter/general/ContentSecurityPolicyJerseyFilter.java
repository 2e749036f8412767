/*
 * Applies the configured content security policy on each request while the configuration is
 * active. This filter never aborts a request.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyService;
import com.taldezo.iam.core.misc.util.config.Config;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * This filter applies the Content Security Policy from the configuration if the configuration is active.
 */
@Provider
@Priority(105)
public final class ContentSecurityPolicyJerseyFilter implements ContainerRequestFilter {

	private final jakarta.inject.Provider<ContentSecurityPolicyService> contentSecurityPolicyService;

	@Inject
	public ContentSecurityPolicyJerseyFilter(final jakarta.inject.Provider<ContentSecurityPolicyService> contentSecurityPolicyService) {
		this.contentSecurityPolicyService = contentSecurityPolicyService;
	}

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		// The static activity check runs first, so the service provider is not asked for an
		// instance while the configuration is inactive.
		if (Config.isActive()) {
			contentSecurityPolicyService.get().applyPolicy();
		}
	}
}
