package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Consent configuration where the "OAuth 2.0 Consent Step" shows the consent page of the
 * Loginapp itself. Granted consent can be stored, so that the user is not asked again.
 */
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(
        description = "<p>The user confirms the requested OAuth 2.0 scopes on the consent page of the Loginapp.</p>",
        displayName = "OAuth 2.0 Local Consent"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public final class OAuth2LocalConsentConfig implements OAuth2ConsentConfig {

    // The property name "enableConsentStorage" is read by OAuth2LocalConsentStorageValidator.
    @BooleanProperty(description = "<p>If enabled, the scopes granted by the user are stored, and the user is not asked again "
            + "for scopes that were already granted.</p>"
            + "<p>Requires a \"Consent Storage Repository\" on the authorization server.</p>",
            displayName = "Enable Consent Storage", optional = true, defaultValue = "false")
    private boolean enableConsentStorage;
}
