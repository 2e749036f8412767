package com.taldezo.iam.oauth2.application.configuration.client;

import java.net.URI;

/**
 * Decides where the legacy client endpoint sends the user: a relative URI or an absolute https
 * URI.
 */
public interface OAuth2LegacyClientEndpointSupport {

    /**
     * Redirect URI to legacy client endpoint of Airlock IAM. Is either a relative URI or an absolute https URI pointing
     * to the custom client redirect endpoint.
     */
    URI redirectUri();

}
