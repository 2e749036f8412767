package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;

import java.util.List;

/**
 * Evaluates the ID token claims for the OpenID Connect hybrid flow.
 */
public interface OpenIdConnectHybridFlowIdTokenClaimsService {

  /**
   * Evaluates and returns the ID token claims.
   *
   * @param tokenInformation oauth2 token information
   * @return ID tokens claims
   */
  List<Claim<?>> evaluateIdTokenClaims(OAuth2TokenInformation tokenInformation);

}
