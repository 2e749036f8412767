/*
 * Contract for issuing a token exchange access token from the client, its authentication, the
 * grant request and data taken from an already validated subject token. The outcome is a Result
 * holding either the token or an issuer error that carries only a description.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;

public interface OAuth2TokenExchangeGrantTokenIssuer {

  Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeGrantTokenIssuerError>
      issueAccessToken(
          OAuth2Client client,
          OAuth2ClientAuthentication clientAuthentication,
          OAuth2TokenExchangeGrantRequest request,
          OAuth2TokenExchangeValidatedTokenData subjectTokenData);
}
