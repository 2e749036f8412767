/*
 * Lists the still-valid tokens of one session; a failed lookup surfaces as PersisterException.
 */
package com.taldezo.iam.oauth2.domain.model.revocation;

import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;

import java.util.List;

public interface TokenInvalidationTokenManager {

    List<OAuth2Token> getValidTokensOfSession(String sessionId) throws PersisterException;

}
