/*
 * Decides whether a requested origin may be used for OpenID Connect session management for a
 * client. It loads the client on each call, derives the web origin of every registered redirect
 * URI and compares each one with the requested origin string for an exact match. An unknown client
 * gives a negative result. The debug flag is read once from the settings at construction and only
 * controls whether the reasons for a negative result are logged.
 */
package com.taldezo.iam.oauth2.application.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.domain.model.WebOrigin;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.validation.CheckOriginResult;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class OpenIdConnectSessionManagementService {

	private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectSessionManagementService.class);

	private final OAuth2ClientLoader clientLoader;
	private final boolean debug;

@Inject
	public OpenIdConnectSessionManagementService(OAuth2ClientLoader clientLoader,
			OpenIdConnectSessionManagementSettings sessionManagementSettings) {
		this.clientLoader = clientLoader;
		this.debug = sessionManagementSettings.isDebug();
	}

	/**
	 * The requested origin must equal a redirect URI's origin exactly, as plain string equality,
	 * so there is no normalisation of case or default ports.
	 */
	public CheckOriginResult isOriginAllowed(OAuth2ClientId clientId, String origin) {

		Optional<OAuth2Client> client = clientLoader.tryLoadClient(clientId);

		if (client.isEmpty()) {

			if (debug) {
				LOG.debug(String.format("Client with ID %s not found.", LogUtil.quote(clientId)));
			}

			return new CheckOriginResult(false);
		}

		// The client is known to be present here, so orElse(false) is never reached. A client with
		// no redirect URIs yields false from anyMatch. A malformed redirect URI makes URI.create
		// throw IllegalArgumentException, which propagates out of this method.
		boolean isValid = client.map(c -> redirectUriOrigins(c).anyMatch(matchingOrigin(origin)))
				.orElse(false);

		if (!isValid && debug) {
			LOG.debug(String.format("Origin check not successful: Requested origin %s does not match any of the redirect URIs of client %s: %s",
					LogUtil.quote(origin), LogUtil.quote(clientId), client.get().redirectUris()));
		}

		return new CheckOriginResult(isValid);
	}

	private Stream<WebOrigin> redirectUriOrigins(OAuth2Client c) {
		return c.redirectUris().stream()
				.map(uri -> WebOrigin.webOrigin(URI.create(uri)));
	}

	private Predicate<WebOrigin> matchingOrigin(String origin) {
		return webOrigin -> webOrigin.getOrigin().equals(origin);
	}
}
