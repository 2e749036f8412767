/*
 * Implements the cookie service over the servlet layer for the opuas cookie. The presence check
 * reads the injected request, and removal writes to the injected response with the injected
 * context path. Both operations delegate to static methods of OpenIDConnectOpuasCookieWriter, so
 * this class holds the three injected values but keeps no state of its own.
 */
package com.taldezo.iam.oauth2.infrastructure.service.oidc;

import com.taldezo.iam.common.domain.model.request.ContextPath;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectOpuasCookieService;
import com.taldezo.iam.oauth2.infrastructure.provider.OpenIDConnectOpuasCookieWriter;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public final class OpenIdConnectOpuasCookieServiceImpl implements OpenIdConnectOpuasCookieService {

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final ContextPath contextPath;

	@Inject
	public OpenIdConnectOpuasCookieServiceImpl(final HttpServletRequest request, final HttpServletResponse response, final ContextPath contextPath) {
		this.request = request;
		this.response = response;
		this.contextPath = contextPath;
	}

	@Override
	public boolean hasOpuasCookieInSession() {
		return OpenIDConnectOpuasCookieWriter.requestContainsOpuasCookie(request);
	}

	@Override
	public void removeOpuasCookie() {
		OpenIDConnectOpuasCookieWriter.removeOpuasCookie(response, contextPath);
	}
}
