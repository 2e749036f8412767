/*
 * Chooses the token representation from optional logging settings and falls back to hiding tokens
 * entirely.
 */
package com.taldezo.iam.oauth2.domain.model.logging;

import com.taldezo.iam.oauth2.application.configuration.logging.OAuth2LoggingSettings;

import java.util.Optional;

public final class OAuth2TokenRepresentationFactory {

    private OAuth2TokenRepresentationFactory() {
    }

    public static OAuth2TokenRepresentation tokenRepresentation(Optional<OAuth2LoggingSettings> loggingSettings) {
        // If the settings are absent, or their tokenRepresentation returns null (map then gives an
        // empty Optional), a new HidingTokenRepresentation is used.
        return loggingSettings.map(OAuth2LoggingSettings::tokenRepresentation)
                              .orElse(new HidingTokenRepresentation());
    }
}
