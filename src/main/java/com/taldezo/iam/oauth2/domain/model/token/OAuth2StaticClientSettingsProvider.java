package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2StaticClientSettings;

import java.util.Optional;

/**
 * This interface represents a repository with custom Client settings.
 */
@FunctionalInterface
public interface OAuth2StaticClientSettingsProvider {
    /**
     * Empty means no custom settings exist for this client id.
     */
    Optional<OAuth2StaticClientSettings> clientSettings(OAuth2ClientId clientId);
}
