/*
 * Single-method contract resolving a JWKS URI from a discovery URI.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange;

import java.net.URI;

@FunctionalInterface
public interface RemoteDiscoveryLoader {

  URI getJwksUriFromDiscoveryEndpoint(final URI discoveryUri);
}
