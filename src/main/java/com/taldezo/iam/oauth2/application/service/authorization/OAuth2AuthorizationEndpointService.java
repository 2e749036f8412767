/*
 * Gives the redirect URI for the authorization endpoint of the given authorization server.
 */
package com.taldezo.iam.oauth2.application.service.authorization;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;

import java.net.URI;

public interface OAuth2AuthorizationEndpointService {

	URI authorizationEndpointRedirect(AuthorizationServerId authorizationServerId);

}
