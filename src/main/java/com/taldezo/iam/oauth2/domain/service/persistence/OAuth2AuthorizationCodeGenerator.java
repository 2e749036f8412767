/*
 * Contract for creating an authorization code for a session and recording it, giving back the raw
 * code with its hash; storage failures surface as PersisterException.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.domain.model.token.AuthorizationCodeInfo;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2TokenWithHash;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;

public interface OAuth2AuthorizationCodeGenerator {

	RawOAuth2TokenWithHash generateAndAssignAuthzCodeToken(AuthorizationCodeInfo authCodeInfo, SessionInfo sessionInfo)
			throws PersisterException;
}
