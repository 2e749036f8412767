/*
 * Contract for supplying an OAuth2 provider's base, registration, JWKS, authorization, token, PAR,
 * revocation, introspection, userinfo and check-session URIs.
 */
package com.taldezo.iam.oauth2.domain.model.metadata;

import java.net.URI;

/**
 * Composer of the endpoint URI's
 */
public interface OAuth2EndpointUriComposer {

	URI providerBaseURI();

	URI registrationEndpointURI();

	URI jwksURI();

	URI authorizationEndpointURI();

	URI tokenEndpointURI();

	URI pushedAuthorizationRequestURI();

	URI revocationEndpointURI();

	URI introspectionEndpointURI();

	URI userInfoEndpointURI();

	URI checkSessionIframeURI();
}
