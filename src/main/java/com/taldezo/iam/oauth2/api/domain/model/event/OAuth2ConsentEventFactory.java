/*
 * Contract for publishing a user's consent decisions on OAuth 2.0 scopes.
 */
package com.taldezo.iam.oauth2.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Set;

/**
 * Methods for publishing OAuth 2.0 related events.
 */
public interface OAuth2ConsentEventFactory {

	/**
	 * Reports one consent decision as the scopes the user accepted, those denied and those always
	 * granted, for one client on one authorization server.
	 */
	void publishUserConsentEvent(
			UserId userId,
			Set<OAuth2Scope> acceptedScopes,
			Set<OAuth2Scope> deniedScopes,
			Set<OAuth2Scope> alwaysGrantedScopes,
			OAuth2ClientId clientId,
			AuthorizationServerId authorizationServerId);
}
