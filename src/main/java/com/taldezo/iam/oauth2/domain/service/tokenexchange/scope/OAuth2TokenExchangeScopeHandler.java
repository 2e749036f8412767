/*
 * Contract for deciding which scopes a token exchange grants, from the grant request, the
 * validated subject-token data and the client. It returns the scope set or the token issuer's
 * error type.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange.scope;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeGrantTokenIssuerError;

import java.util.Set;

public interface OAuth2TokenExchangeScopeHandler {
  Result<Set<OAuth2Scope>, OAuth2TokenExchangeGrantTokenIssuerError>
      processScope(OAuth2TokenExchangeGrantRequest grantRequest,
          OAuth2TokenExchangeValidatedTokenData subjectTokenData, OAuth2Client client);
}
