/*
 * Forwards an OAuth 2 authorization response that reached the generic client endpoint to the
 * legacy client-specific redirect endpoint, and keeps all request parameters. redirect() acts only
 * when legacy endpoint support is configured, the request carries an error or authorization-code
 * parameter, and at least one flow client setting exists. Only then does it send the redirect and
 * return true; otherwise it leaves the response untouched and returns false.
 */
package com.taldezo.iam.login.app.misc.oauth2.client;

import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.login.app.misc.configuration.OAuth2SSOClientSettings;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2LegacyClientEndpointSupport;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.Strings;

@AllArgsConstructor
public final class OAuth2ClientEndpointRedirect {

	@NonNull
	private final OAuth2SSOClientSettings ssoClientSettings;
	@NonNull
	private final HttpServletRequest request;
	@NonNull
	private final HttpServletResponse response;

	/**
	 * Attempt to redirect any authorization response to the client-specific OAuth 2 redirection endpoints in Loginapp. There are client-specific
	 * redirection endpoints in Loginapp, which are defined as OAuth 2 FlowClientSettings.
	 *
	 * @return whether the request for redirection to a client-specific redirect URI has been initiated
	 */
	public boolean redirect() {
		OAuth2LegacyClientEndpointSupport legacyClientEndpointSupport = ssoClientSettings.getLegacyClientEndpointSupport();
		if (legacyClientEndpointSupport != null && isAuthorizationResponse() && hasFlowClientSettings()) {
			redirect(legacyClientEndpointSupport.redirectUri());
			return true;
		}
		return false;
	}

	private boolean isAuthorizationResponse() {
		// Either parameter counts, so both successful and failed authorization responses are
		// forwarded.
		return request.getParameter(OAuth2Param.ERROR.getParameterName()) != null || request.getParameter(OAuth2Param.AUTHZ_CODE.getParameterName()) != null;
	}

	private boolean hasFlowClientSettings() {
		return !ssoClientSettings.getFlowClientSettings().isEmpty();
	}

	private void redirect(URI redirectUri) {
		// The trailing slash keeps the context path during resolve. For example, with context
		// /auth a relative URI oauth2/cb resolves to /auth/oauth2/cb, but without the slash it
		// would resolve to /oauth2/cb. An absolute redirect URI replaces the path altogether.
		String contextPath = Strings.CS.appendIfMissing(ServletUtils.getContextPath(request), "/");
		URI redirectLocation = URI.create(contextPath).resolve(redirectUri);
		// getParameterMap also holds form-body parameters of a form POST, so these too end up in
		// the redirect query string.
		URI redirectWithPreservedQueryString = withAppendedQueryParameter(redirectLocation, request.getParameterMap());
		ServletUtils.sendPlainRedirect(response, redirectWithPreservedQueryString.toASCIIString());
	}

	private URI withAppendedQueryParameter(URI redirectLocation, Map<String, String[]> parameterMap) {
		UriBuilder uriBuilder = UriBuilder.fromUri(redirectLocation);
		for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
			// The Object[] cast spreads the array into the varargs parameter, so each value of a
			// multi-valued parameter becomes its own repeated query entry.
			uriBuilder.queryParam(parameter.getKey(), (Object[]) parameter.getValue());
		}
		return uriBuilder.build();
	}
}
