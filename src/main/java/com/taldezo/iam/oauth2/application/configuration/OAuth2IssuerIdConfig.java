/*
 * Holds the issuer ID of an authorization server, filled from the required Issuer ID property and
 * handed out unchanged through getIssuerId.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The issuer ID of an authorization server, as it appears in the "iss" claim of its tokens and in
 * its metadata.
 */
@Plugin(
        displayName = "OAuth 2.0 Issuer ID",
        description = "The issuer ID of an OAuth 2.0 Authorization Server or OpenID Provider, usually its front-facing URL."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2IssuerIdConfig {

    /**
     * Not final because it is set reflectively, as the suppression note says; Lombok's builder and
     * all-args constructor can set it as well.
     */
    @StringProperty(description = "The issuer ID, e.g. <tt>https://auth.example.com/oauth2/as1</tt>.",
                    optional = false,
                    displayName = "Issuer ID"
    )
    @SuppressWarnings("PMD.ImmutableField") //used reflectively
    private String issuerId;

    /**
     * Returns the stored text as is, with no trimming and no URL checks.
     */
    public String getIssuerId() {
        return issuerId;
    }
}
