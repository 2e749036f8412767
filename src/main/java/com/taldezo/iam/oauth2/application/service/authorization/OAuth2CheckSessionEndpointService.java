/*
 * Gives the redirect URI for the OpenID Connect check-session endpoint of an authorization server
 * and tells whether session management is available there.
 */
package com.taldezo.iam.oauth2.application.service.authorization;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;

import java.net.URI;

public interface OAuth2CheckSessionEndpointService {

	URI checkSessionRedirect(AuthorizationServerId authorizationServerId);

	boolean hasOpenIDConnectSessionManagement(AuthorizationServerId authorizationServerId);

}
