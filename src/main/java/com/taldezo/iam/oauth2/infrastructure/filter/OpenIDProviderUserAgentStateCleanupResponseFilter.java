/*
 * Response filter that removes the OpenID Connect user agent state cookie when the request carried
 * it but the session has no user. It checks the incoming servlet request for the cookie, resolves
 * the session through a provider when the filter runs, and writes the removal onto the servlet
 * response using the current context path. OpenIDConnectOpuasCookieWriter does both the cookie
 * detection and the removal.
 */
package com.taldezo.iam.oauth2.infrastructure.filter;

import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.ReadOnlyUserSessionData;
import com.taldezo.iam.oauth2.infrastructure.provider.OpenIDConnectOpuasCookieWriter;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;

/**
 * Removes the cookie used for storing user agent state for OpenID provider in terms of OpenID Connect protocol
 *
 */
@Provider
@Priority(9010)
public class OpenIDProviderUserAgentStateCleanupResponseFilter implements ContainerResponseFilter {

	/**
	 * A provider is held instead of the session itself, so the session is looked up only when
	 * filter runs and not when the filter is constructed.
	 */
	private final jakarta.inject.Provider<Optional<ReadOnlyIamSessionData>> session;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final jakarta.inject.Provider<ContextPath> contextPath;

	@Inject
	public OpenIDProviderUserAgentStateCleanupResponseFilter(jakarta.inject.Provider<Optional<ReadOnlyIamSessionData>> session,
			HttpServletRequest request, HttpServletResponse response, jakarta.inject.Provider<ContextPath> contextPath) {
		this.session = session;
		this.request = request;
		this.response = response;
		this.contextPath = contextPath;
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// this is general place to delete cookie when something went wrong and no user is associated with the session
		if (OpenIDConnectOpuasCookieWriter.requestContainsOpuasCookie(request)
				&& session.get().flatMap(s -> s.userSession().flatMap(ReadOnlyUserSessionData::user)).isEmpty()) {
			// The context path provider is resolved only here, so it is read only when a removal
			// is actually needed.
			OpenIDConnectOpuasCookieWriter.removeOpuasCookie(response, contextPath.get());
		}
	}

}
