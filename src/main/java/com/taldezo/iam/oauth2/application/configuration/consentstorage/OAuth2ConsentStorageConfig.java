/*
 * Holds the consent storage settings, which consist of a single required
 * OAuth2ConsentRepositoryConfig. The framework fills that field from configuration, and
 * getRepository() hands it out.
 */
package com.taldezo.iam.oauth2.application.configuration.consentstorage;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Plugin(
        description = "IAM stores a user's consent decisions and only shows the consent page when prior consent "
                + "decisions do not exist for all requested OAuth 2.0 scopes."
                + "<p><b>Attention:</b> A 'OAuth 2.0/OIDC Consent Consistency User Change Listener' must be configured "
                + "in the user persister to account for user deletion and username changes.</p>",
        displayName = "OAuth 2.0 Consent Storage"
)
public final class OAuth2ConsentStorageConfig {

    /**
     * Uses the same OAuth2ConsentRepositoryConfig type as
     * OAuth2ConsentConsistencyUserChangeListener. According to the description, that listener must
     * also be configured so deletions and renames reach the stored consents.
     */
    @PluginProperty(displayName = "OAuth 2.0 Consent Repository",
            description = "OAuth 2.0 consent repository configuration. Stores information about the user's decisions "
                    + "regarding consenting to OAuth 2.0 scopes.",
            optional = false
    )
    private OAuth2ConsentRepositoryConfig repository;

    /**
     * Returns the stored instance itself, so changes made through it affect this configuration. It
     * is null when the object comes from the no-args constructor, or from the builder without a
     * repository.
     */
    public OAuth2ConsentRepositoryConfig getRepository() {
        return repository;
    }
}
