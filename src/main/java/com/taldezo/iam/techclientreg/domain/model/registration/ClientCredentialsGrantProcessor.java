package com.taldezo.iam.techclientreg.domain.model.registration;

import jakarta.inject.Inject;

/**
 * Grant processor that handles requests for the client credentials grant.
 */
public final class ClientCredentialsGrantProcessor extends SimpleGrantsProcessor {

  private static final String CLIENT_CREDENTIALS_GRANT_TYPE = "client_credentials";

  @Inject
  public ClientCredentialsGrantProcessor() {
    // Passes only a grant type; unlike the redirect-based processors, no response type or URI
    // validator is supplied.
    super(CLIENT_CREDENTIALS_GRANT_TYPE);
  }

}
