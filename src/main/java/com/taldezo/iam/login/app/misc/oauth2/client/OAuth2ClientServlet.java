/*
 * Handles requests to the OAuth 2 client endpoint by passing them to OAuth2ClientEndpointRedirect.
 * It answers 404 when no OAuth 2 SSO client settings are configured, or when the request does not
 * qualify for a redirect.
 */
package com.taldezo.iam.login.app.misc.oauth2.client;

import com.taldezo.iam.login.app.misc.ExceptionWrapperServlet;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.app.misc.configuration.OAuth2SSOClientSettings;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

/**
 * Servlet responsible for handling the requests from OAuth 2 application servers (or the browsers).
 */
public class OAuth2ClientServlet extends ExceptionWrapperServlet {

	@Override
	protected void handleRequest(HttpServletRequest request,
	                             HttpServletResponse response,
	                             ConfigurationContext configContext) throws IOException {
		Optional<OAuth2SSOClientSettings> clientConfig = Loginapp.get(configContext).getOAuth2SSOSettings();
		// Thanks to short-circuit evaluation, get() is reached only when settings are present, and
		// a false result from redirect() means nothing was written, so sendError can still be
		// called.
		if (!clientConfig.isPresent() || !new OAuth2ClientEndpointRedirect(clientConfig.get(), request, response).redirect()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
