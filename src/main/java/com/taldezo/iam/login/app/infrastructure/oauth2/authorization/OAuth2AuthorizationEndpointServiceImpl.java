/*
 * Builds the redirect target for an authorization server's authorization endpoint from the
 * server's configured application UI settings. The settings extractor returns the grant settings
 * for the given server, whose UI settings give the authorization endpoint URI.
 * OAuth2ApplicationUiEndpointRedirect then combines that URI with the current servlet request to
 * produce the returned URI.
 */
package com.taldezo.iam.login.app.infrastructure.oauth2.authorization;

import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.OAuth2ApplicationUiEndpointRedirect;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.application.service.authorization.OAuth2AuthorizationEndpointService;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ApplicationUiSettings;
import com.taldezo.iam.oauth2.domain.service.settings.OAuth2SettingsExtractor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;

public class OAuth2AuthorizationEndpointServiceImpl implements OAuth2AuthorizationEndpointService {

	/**
	 * Both collaborators are Providers whose get() runs on each call, not in the constructor, so
	 * the request and extractor are the ones the injector's scope yields when the method runs.
	 */
	private final Provider<HttpServletRequest> request;
	private final Provider<OAuth2SettingsExtractor> settingsExtractor;

	@Inject
	public OAuth2AuthorizationEndpointServiceImpl(Provider<HttpServletRequest> request,
			Provider<OAuth2SettingsExtractor> settingsExtractor) {
		this.request = request;
		this.settingsExtractor = settingsExtractor;
	}

	@Override
	public URI authorizationEndpointRedirect(AuthorizationServerId authorizationServerId) {
		OAuth2ApplicationUiSettings uiSettings = settingsExtractor.get()
						.extractGrantSettings(authorizationServerId)
						.applicationUiSettings();
		// The endpoint URI is computed per server id, and the redirect is completed against the
		// request being served at call time.
		return new OAuth2ApplicationUiEndpointRedirect(
						uiSettings.authorizationEndpointUri(authorizationServerId))
						.redirectUri(request.get());
	}
}
