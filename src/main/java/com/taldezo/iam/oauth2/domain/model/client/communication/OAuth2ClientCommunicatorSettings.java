package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.PkceCodeVerifierMethodClientConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2RequestBuilder;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Internal Interface for configuration data used in communication with an OAuth2 Authorization Server
 */
public interface OAuth2ClientCommunicatorSettings {

  OAuth2ClientId clientId();

  /**
   * The absolute OAuth2 Redirect/Call-Back URI. <br>
   * May be empty.
   */
  Optional<URI> redirectURI();

  /**
   * The supplier is read each time a request is built, so a changed endpoint takes effect on the
   * next request.
   */
  Supplier<URI> authorizationEndpointURI();

  /**
   * An empty Optional disables pushed authorization requests. A present URI makes every
   * authorization request go through that endpoint.
   */
  Supplier<Optional<URI>> pushedAuthorizationRequestEndpointURI();

  /**
   * @return the fully qualified URI of the OAuth2 Token-Endpoint
   */
  Supplier<URI> tokenEndpointURI();

  /**
   * @return the OAuth2 client id and secret
   */
  OAuth2ClientSideCredentials clientCredentials();

  /**
   * @return the list of OAuth2 scopes to request
   */
  List<String> scopeToRequest();

  /**
   * @return the way the authorization code is exchanged with an access token
   */
  OAuth2RequestBuilder authorizationCodeExchangeRequestMethod();

  /**
   * @return the way the pkce code challenge is calculated
   */
  PkceCodeVerifierMethodClientConfig pkceChallengeMethod();
}
