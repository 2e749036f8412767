/*
 * Configuration for one fixed string set as a JWT claim during token exchange. Because it
 * implements the single-value marker, it can be used wherever only a scalar claim value is
 * accepted.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Static String (OAuth 2.0 Token Exchange)",
        description = "Sets the claim to a specific single string value."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2TokenExchangeJwtStaticStringClaimValueConfig implements OAuth2TokenExchangeJwtSingleValueClaimValueConfig {

    /**
     * Required by the annotation. Builder or no-argument construction without a value still leaves
     * it null, since Lombok applies no check here.
     */
    @StringProperty(
            description = "The value that should be set for the claim.",
            optional = false
    )
    private String value;

}
