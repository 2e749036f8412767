/*
 * Configuration for a fixed list of strings set as a JWT claim during token exchange. It is the
 * array-valued counterpart of the static single-string configuration and carries data only, with
 * no behaviour of its own.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(
        displayName = "Static String-Array (OAuth 2.0 Token Exchange)",
        description = "Sets the claim to a specific string-array value."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2TokenExchangeJwtStaticStringArrayClaimValueConfig implements OAuth2TokenExchangeJwtArrayValueClaimValueConfig {

    /**
     * The property is optional but, once given, requires at least one element. A no-argument or
     * builder instance without values leaves this list null rather than empty.
     */
    @StringListProperty(
            description = "The values that should be set for the claim. If left empty, an empty array is set.",
            optional = true,
            minElements = 1
    )
    private List<String> values;

}
