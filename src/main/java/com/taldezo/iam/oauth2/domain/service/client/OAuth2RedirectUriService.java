/*
 * Strategy that yields the client redirect URI, or empty when none applies.
 */
package com.taldezo.iam.oauth2.domain.service.client;

import java.net.URI;
import java.util.Optional;

public interface OAuth2RedirectUriService {
  Optional<URI> redirectUri();
}
