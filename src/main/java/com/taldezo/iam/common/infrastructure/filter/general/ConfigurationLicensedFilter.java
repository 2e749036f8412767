/*
 * Rejects every request with a bare 403 and no body when the licensing data reports the
 * application as unlicensed, and logs a configuration warning. Licensing is checked on each
 * request through the provider, and the filter runs at the fixed numeric priority 601.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.common.application.configuration.meta.ApplicationsLicensedData;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * This filter checks if the web application is licensed. If not, an HTTP 403 is returned.
 */
@Provider
@Priority(601)
public final class ConfigurationLicensedFilter implements ContainerRequestFilter {

	private static final ELogger LOG = ELoggerFactory.getLogger(ConfigurationLicensedFilter.class);

	private final jakarta.inject.Provider<ApplicationsLicensedData> licensedData;

	@Inject
	public ConfigurationLicensedFilter(final jakarta.inject.Provider<ApplicationsLicensedData> licensedData) {
		this.licensedData = licensedData;
	}

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		// Licensed requests pass untouched. The abort carries no entity, so clients get only the
		// status.
		if (!licensedData.get().isLicensed()) {
			LOG.warn(LogTypes.CONFIGURATION_ERROR, "The web application is not licensed.");
			requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
		}
	}
}
