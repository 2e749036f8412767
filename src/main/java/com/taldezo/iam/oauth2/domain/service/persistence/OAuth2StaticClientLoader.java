/*
 * Resolves OAuth2 clients from a fixed list supplied at construction, with no persistence
 * involved.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class OAuth2StaticClientLoader implements OAuth2ClientLoader {

	private final List<OAuth2Client> staticClients;

	@Override
	public Optional<OAuth2Client> tryLoadClient(OAuth2ClientId clientId) {
		// A linear scan that matches on the raw id; if ids are duplicated, any matching client may
		// be returned, and no match yields an empty Optional.
		return staticClients.stream().filter(c -> c.clientId().hasId(clientId.id())).findAny();
	}

	@Override
	public OAuth2Client loadClient(OAuth2ClientId clientId) {
		// Turns an absent client into a FailureException that carries the log-quoted id.
		return tryLoadClient(clientId).orElseThrow(
				() -> new FailureException("Client with clientId " + LogUtil.logSafeQuote(clientId) + " not found in static OAuth 2.0 clients"));
	}
}
