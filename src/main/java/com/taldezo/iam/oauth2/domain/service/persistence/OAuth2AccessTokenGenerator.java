package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.domain.model.token.AccessTokenInfo;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;

/**
 * A generator for OAuth2 access tokens that associates the generated token with the {@link SessionInfo}.
 */
public interface OAuth2AccessTokenGenerator {

	/**
	 * Generates the access token and associates it with the session.
	 */
	OAuth2RawAccessTokenContainer generateAndAssignAccessToken(SessionInfo session,
			AccessTokenInfo tokenInfo) throws PersisterException;

}
