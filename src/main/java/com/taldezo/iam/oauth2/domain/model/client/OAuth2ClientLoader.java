package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.util.Optional;

/**
 * Interface defining methods to load OAuth 2.0 clients
 *
 */
public interface OAuth2ClientLoader {

  /**
   * Load an OAuth 2.0 client based on its client ID.
   *
   * @param oauth2ClientId the client ID of the client to load
   * @return the client if it was found, {@linkplain Optional#empty()} otherwise.
   */
  Optional<OAuth2Client> tryLoadClient(OAuth2ClientId oauth2ClientId);

  /**
   * Load an OAuth 2.0 client based on its client ID.
   *
   * @param oauth2ClientId the client ID of the client to load
   * @return the client
   */
  OAuth2Client loadClient(OAuth2ClientId oauth2ClientId);
}
