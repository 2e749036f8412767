/*
 * Maps an authorization server's authorization and check-session browser requests to the URI each
 * should be redirected to.
 */
package com.taldezo.iam.oauth2.application.configuration.ui;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;

import java.net.URI;

public interface OAuth2ApplicationUiConfig {

    URI authorizationEndpointRedirectUri(AuthorizationServerId asId);

    URI checkSessionEndpointRedirectUri(AuthorizationServerId asId);

}
