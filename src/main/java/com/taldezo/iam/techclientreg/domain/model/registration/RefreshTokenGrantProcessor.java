/*
 * Passes the grant type string refresh_token to SimpleGrantsProcessor and adds nothing else, so
 * all its behaviour comes from that superclass.
 */
package com.taldezo.iam.techclientreg.domain.model.registration;

import jakarta.inject.Inject;

/**
 * Grant processor that handles requests for the refresh token grant.
 */
public final class RefreshTokenGrantProcessor extends SimpleGrantsProcessor {

  private static final String REFRESH_TOKEN_GRANT_TYPE = "refresh_token";

  @Inject
  public RefreshTokenGrantProcessor() {
    super(REFRESH_TOKEN_GRANT_TYPE);
  }

}
