/*
 * Plugin settings for OAuth 2.0 logging that combine a switch sending DEBUG output to INFO with an
 * optional token logging strategy. Code that logs tokens asks this object for a token
 * representation, and the settings fall back to hiding token content whenever no strategy, or no
 * representation from it, is available.
 */
package com.taldezo.iam.oauth2.application.configuration.logging;

import com.taldezo.iam.oauth2.domain.model.logging.HidingTokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(displayName = "OAuth 2.0 Logging Settings",
        description = "Configures OAuth 2.0 logging behaviour for integration or error diagnostics. <p><b>Be " +
                "aware</b> that this settings are not meant for productive service unless it is required for error " +
                "diagnostics.</p>")
@PluginLicenseRestriction(moduleAffiliation = {"OAuthServer", "OAuthClient"})
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class OAuth2LoggingSettings {

    // Defaults to false when not configured; read through the explicit isLogOnInfo() accessor.
    @BooleanProperty(optional = true, displayName = "DEBUG Logs On INFO", defaultValue = "false",
            description = "If enabled, all DEBUG logs are written to INFO instead. " +
                    "<p><b>Be aware</b> that logging DEBUG information is detrimental " +
                    "to security because sensitive data might be logged. " +
                    "In addition, increased log output decreases the performance of the system</p>")
    private boolean logOnInfo;

    // May be null, for example when built through the no-argument constructor or when no strategy
    // is configured; tokenRepresentation() handles that case.
    @PluginProperty(optional = true,
            displayName = "Token Logging Strategy",
            description = "Configures how many characters of OAuth 2.0 Tokens are logged, e.g. during Token " +
                    "Introspection, Token Refresh or when receiving tokens as a client. If not configured, " +
                    "token content is always hidden in logs.<br/><br/><strong>Security implications</strong>: " +
                    "Logging token information is detrimental to security. The logs will contain parts of " +
                    "OAuth 2.0 Tokens, which is generally not recommended. This increases the probability of " +
                    "guessing correct tokens for attackers with log access.<br/>Especially in cases where " +
                    "tokens (e.g. Refresh Tokens) are long living, we advise against using this feature."
    )
    private OAuth2TokenLoggingStrategy strategy;

    /**
     * Provides access to an DTO, which allows extracting relevant token details
     * during logging. Hides the token if no strategy is configured.
     */
    public OAuth2TokenRepresentation tokenRepresentation() {
        // Optional.map turns a null result into an empty Optional, so both a missing strategy and
        // a strategy returning null, such as a mask strategy before activation, end in a hiding
        // representation; orElse builds a new one on every call, even when it is not used.
        return Optional.ofNullable(strategy)
                .map(OAuth2TokenLoggingStrategy::tokenRepresentation)
                .orElse(new HidingTokenRepresentation());
    }

    public boolean isLogOnInfo() {
        return logOnInfo;
    }

}
