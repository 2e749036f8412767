/*
 * Registration processor for the implicit grant, reusing the redirect-based grant handling.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import com.taldezo.iam.techclientreg.application.service.oauth2.RedirectUriValidator;

import jakarta.inject.Inject;

/**
 * Grant processor that handles requests for the implicit grant.
 */
public class ImplicitGrantProcessor extends GrantsWithRedirectsProcessor {

  private static final String IMPLICIT_GRANT_TYPE = "implicit";
  private static final String TOKEN_RESPONSE_TYPE = "token";

  @Inject
  public ImplicitGrantProcessor(RedirectUriValidator uriValidator) {
    // Enabled by grant type implicit or response type token in the request.
    super(IMPLICIT_GRANT_TYPE, TOKEN_RESPONSE_TYPE, uriValidator);
  }
}
