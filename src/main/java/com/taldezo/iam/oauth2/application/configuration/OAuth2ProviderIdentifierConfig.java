/*
 * Holds the configured provider identifier as text and converts it into a ProviderId domain value
 * on request. The text is checked against ProviderId.PROVIDERID_PATTERN when it is entered.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Identifies an OAuth 2.0 Authorization Server or OpenID Provider that this server logs users in
 * with. Flow client settings and the steps that use them are matched by this identifier.
 */
@Plugin(
        displayName = "OAuth 2.0 Provider Identifier",
        description = "An identifier of an OAuth 2.0 Authorization Server or OpenID Provider."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2ProviderIdentifierConfig {

    /**
     * The validation regex is the pattern constant that ProviderId itself exposes, so configured
     * text and domain values follow the same rule.
     */
    @StringProperty(description = "The identifier of the provider, letters and digits only.",
                    optional = false,
                    displayName = "Provider Identifier",
                    validationRegex = ProviderId.PROVIDERID_PATTERN
    )
    @SuppressWarnings("PMD.ImmutableField") //used reflectively
    private String providerId;

    /**
     * Builds a new ProviderId from the raw field on every call and caches nothing, so a changed
     * field value shows up on the next call.
     */
    public ProviderId providerId() {
        return ProviderId.providerId(providerId);
    }
}
