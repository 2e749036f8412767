package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;

/**
 * Provides the OAuth 2.0 client of the current session.
 *
 */
public interface OAuth2ConsentClientProvider {

  /**
   * Retrieve the OAuth 2.0 client.
   *
   * @return the client belonging to the current session
   */
  OAuth2Client provide();
}
