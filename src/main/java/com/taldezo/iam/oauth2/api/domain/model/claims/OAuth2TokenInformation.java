/*
 * Immutable record that implements OAuth2TokenClaimData: the get-prefixed methods return the same
 * components as the record accessors, while username is carried but not exposed through that
 * interface.
 */
package com.taldezo.iam.oauth2.api.domain.model.claims;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Set;

public record OAuth2TokenInformation(String username, Set<OAuth2Scope> scopes, OAuth2ClientId clientId,
		OAuth2ClaimSessionId sessionId) implements OAuth2TokenClaimData {

	@Override
	public Set<OAuth2Scope> getScopes() {
		return scopes;
	}

	@Override
	public OAuth2ClientId getClientId() {
		return clientId;
	}

	@Override
	public OAuth2ClaimSessionId getSessionId() {
		return sessionId;
	}

}
