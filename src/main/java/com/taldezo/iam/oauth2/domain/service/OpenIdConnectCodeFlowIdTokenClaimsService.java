package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;

import java.util.List;

/**
 * Evaluates the claims for the JWT ID Token requested via the scope openid in the token request.
 */
public interface OpenIdConnectCodeFlowIdTokenClaimsService {

  /**
   * Evaluate the claims for the given token information.
   *
   * @return The evaluated claims.
   * @throws IllegalArgumentException in case token information matches the wrong OAuth2 flow
   */
  List<Claim<?>> evaluateIdTokenClaims(OAuth2TokenInformation tokenInformation);

  /**
   * Loads previously evaluated claims or evaluates the claims for the given token information.
   *
   * @param tokenInformation token information
   * @return The loaded or evaluated claims.
   */
  List<Claim<?>> loadOrEvaluateIdTokenClaims(OAuth2TokenInformation tokenInformation);
}
