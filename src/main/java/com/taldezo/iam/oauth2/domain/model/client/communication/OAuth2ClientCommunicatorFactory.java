/*
 * Builds an OAuth2 client communicator bound to the given redirect URI service.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.oauth2.domain.service.client.OAuth2RedirectUriService;

public interface OAuth2ClientCommunicatorFactory {
  OAuth2ClientCommunicator initCommunicator(OAuth2RedirectUriService redirectUriService);
}
