/*
 * Builds the redirect target for an authorization server's check-session endpoint, and reports
 * whether OpenID Connect session management is configured for that server. The redirect reads the
 * grant settings' application UI settings for the server, takes their check-session endpoint URI
 * and completes it against the current servlet request through
 * OAuth2ApplicationUiEndpointRedirect. The session management query goes to a different part of
 * the same settings extractor.
 */
package com.taldezo.iam.login.app.infrastructure.oauth2.authorization;

import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.OAuth2ApplicationUiEndpointRedirect;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.service.authorization.OAuth2CheckSessionEndpointService;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ApplicationUiSettings;
import com.taldezo.iam.oauth2.domain.service.settings.OAuth2SettingsExtractor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;

public class OAuth2CheckSessionEndpointServiceImpl implements OAuth2CheckSessionEndpointService {

	/**
	 * Both fields are Providers resolved with get() on each call, so each method sees the request
	 * and extractor current when it runs.
	 */
	private final Provider<HttpServletRequest> request;
	private final Provider<OAuth2SettingsExtractor> settingsExtractor;

	@Inject
	public OAuth2CheckSessionEndpointServiceImpl(Provider<HttpServletRequest> request,
			Provider<OAuth2SettingsExtractor> settingsExtractor) {
		this.request = request;
		this.settingsExtractor = settingsExtractor;
	}

	@Override
	public URI checkSessionRedirect(AuthorizationServerId authorizationServerId) {
		OAuth2ApplicationUiSettings uiSettings = settingsExtractor.get()
						.extractGrantSettings(authorizationServerId)
						.applicationUiSettings();
		return new OAuth2ApplicationUiEndpointRedirect(
						uiSettings.checkSessionEndpointUri(authorizationServerId))
						.redirectUri(request.get());
	}

	@Override
	public boolean hasOpenIDConnectSessionManagement(AuthorizationServerId authorizationServerId) {
		// Session management counts as enabled exactly when the extractor returns a non-empty
		// Optional of OpenID Connect session management settings; it does not depend on the
		// check-session endpoint URI.
		return settingsExtractor.get()
						.extractOpenIdConnectSessionManagementSettings(authorizationServerId)
						.isPresent();
	}
}
