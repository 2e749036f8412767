/*
 * Registration processor for the authorization code grant, built on the shared redirect-based
 * grant handling.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.techclientreg.application.service.oauth2.RedirectUriValidator;

import jakarta.inject.Inject;

/**
 * Grant processor that handles requests for the authorization code grant.
 */
public class AuthorizationCodeGrantProcessor extends GrantsWithRedirectsProcessor {

  private static final String AUTH_CODE_GRANT_TYPE = "authorization_code";
  private static final String CODE_RESPONSE_TYPE = "code";

  @Inject
  public AuthorizationCodeGrantProcessor(RedirectUriValidator uriValidator) {
    // Fixes the pair checked against the request: grant type authorization_code or response type
    // code.
    super(AUTH_CODE_GRANT_TYPE, CODE_RESPONSE_TYPE, uriValidator);
  }
}
