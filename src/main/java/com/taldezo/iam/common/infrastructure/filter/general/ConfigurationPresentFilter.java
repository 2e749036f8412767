package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.common.infrastructure.util.ContainerRequestContexts;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * The check for the availability and activity of the configuration is done with a rest request filter, which is executed with high
 * priority, i.e. before the matching of the request to the resource method.
 */
@Provider
@Priority(FilterPriority.TOP)
@PreMatching
public class ConfigurationPresentFilter implements ContainerRequestFilter {

	private static final ELogger LOG = ELoggerFactory.getLogger(ConfigurationPresentFilter.class);

	private final jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData;

	@Inject
	public ConfigurationPresentFilter(final jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData) {
		this.configurationMetaData = configurationMetaData;
	}

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		// @PreMatching runs this filter before resource matching and before all post-matching
		// filters. Requests for unknown paths are therefore rejected too.
		if (!configurationMetaData.get().isPresentAndActive()) {
			LOG.info(LogTypes.CONFIGURATION_ERROR, "The REST API is not configured or not active. Rejecting request " + ContainerRequestContexts.invocationOf(requestContext));
			// The 501 carries no body. Later filters also check isPresentAndActive, so they must
			// still tolerate an inactive configuration.
			requestContext.abortWith(Response.status(Response.Status.NOT_IMPLEMENTED).build());
		}
	}
}
