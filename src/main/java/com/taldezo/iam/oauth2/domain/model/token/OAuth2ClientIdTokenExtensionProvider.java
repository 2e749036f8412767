/*
 * Looks up a client's ID token extension; the result is empty when the client has none.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;

import java.util.Optional;

@FunctionalInterface
public interface OAuth2ClientIdTokenExtensionProvider {
    Optional<OAuth2ClientIdTokenExtension> extensionPerClientId(OAuth2ClientId clientId);
}
