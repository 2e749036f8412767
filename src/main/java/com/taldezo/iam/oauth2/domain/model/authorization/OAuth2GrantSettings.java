package com.taldezo.iam.oauth2.domain.model.authorization;

import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantSettings;

import java.util.Optional;

/**
 * Encapsulates oauth grant-type specific settings.
 */
public interface OAuth2GrantSettings {

    /**
     * Settings of the {@code code} grant type
     *
     * @return the settings or {@code empty} if the {@code code} grant type is not used
     */
    Optional<OAuth2CodeGrantSettings> codeGrantSettings();

    /**
     * Only the code grant carries settings here; client credentials and token exchange report just
     * whether they are configured.
     */
    boolean isClientCredentialsGrantConfigured();

    boolean isTokenExchangeGrantConfigured();

    OAuth2ApplicationUiSettings applicationUiSettings();

    boolean isIntegrationLogEnabled();
}
