/*
 * Contract that takes only the client, its authentication and the grant request, with no validated
 * subject-token data, and yields either the access token or an OAuth2TokenExchangeErrorResponse
 * rather than the issuer's description-only error.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;

public interface OAuth2TokenExchangeTokenIssuingService {

  Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> issueAccessToken(
      OAuth2Client client,
      OAuth2ClientAuthentication clientAuthentication,
      OAuth2TokenExchangeGrantRequest request);
}
