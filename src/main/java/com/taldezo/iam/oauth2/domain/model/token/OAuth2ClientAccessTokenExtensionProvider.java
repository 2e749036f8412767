package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.util.Optional;

/**
 * This interface represents a repository with per-client custom Access Token settings.
 */
@FunctionalInterface
public interface OAuth2ClientAccessTokenExtensionProvider {
    /**
     * Empty means this client has no custom access token settings.
     */
    Optional<OAuth2ClientAccessTokenExtension> extensionPerClientId(OAuth2ClientId clientId);
}
