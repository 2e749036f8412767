/*
 * Storage port for a user's consent decisions per authorization server and client, saving granted
 * and denied scope names as separate sets.
 */
package com.taldezo.iam.oauth2.domain.service.consent;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.consent.OAuth2Consent;

import java.util.Collection;
import java.util.Set;

public interface OAuth2LocalConsentStorageService {

	Collection<OAuth2Consent> findSavedConsents(
			AuthorizationServerId authorizationServerId,
			OAuth2ClientId clientId);

	void saveScopes(
			AuthorizationServerId authorizationServerId,
			OAuth2ClientId clientId,
			Set<String> grantedScopes,
			Set<String> deniedScopes);
}
