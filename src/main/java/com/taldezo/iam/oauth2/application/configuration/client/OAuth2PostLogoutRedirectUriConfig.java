package com.taldezo.iam.oauth2.application.configuration.client;

import java.net.URI;
import java.util.Optional;

/**
 * An empty result means no post logout redirect URI is included in the logout.
 */
public interface OAuth2PostLogoutRedirectUriConfig {

    /**
     * Redirect URI to IAM configured to be included.
     */
    Optional<URI> getUri();

}
