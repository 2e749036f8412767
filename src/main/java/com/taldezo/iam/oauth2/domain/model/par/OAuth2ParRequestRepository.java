/*
 * Storage for pushed authorization requests. insert saves a client's request query for a server
 * with an expiry and returns its URI. getAndDelete fetches that query once.
 */
package com.taldezo.iam.oauth2.domain.model.par;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.time.Instant;
import java.util.Optional;

public interface OAuth2ParRequestRepository {

  OAuth2ParRequestUri insert(OAuth2ClientId clientId, AuthorizationServerId authorizationServerId, OAuth2AuthorizationRequestQuery authorizationRequest, Instant requestUriExpiry);

  Optional<OAuth2AuthorizationRequestQuery> getAndDelete(OAuth2ClientId clientId, AuthorizationServerId authorizationServerId, OAuth2ParRequestUri requestUri);
}
