/*
 * Configures a claim whose value comes from a nested string value provider configuration. It
 * defines no extractor of its own. It inherits the final logic() methods of
 * PersistedCustomClaimConfig, and the extractor those return throws FailureException as soon as it
 * is used.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "String Value Provider Custom Claim",
        description = "A custom string value claim that contains the values of the specified String Provider.\n"
                + "<p>This custom claim allows providing flow information into JWT tokens as a custom claim.</p>\n")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@NoArgsConstructor
public final class CustomStringValueProviderClaimConfig extends PersistedCustomClaimConfig {

    @PluginProperty(
            description = "String value that is included in the claim.\n" +
                    "<p>Note: No claim is added if the string value provider returns null.</p>\n", optional = false)
    private StringValueProviderConfig stringProvider;

    @Builder
    public CustomStringValueProviderClaimConfig(String claimName, ClaimConditionConfig claimCondition,
            StringValueProviderConfig stringProvider) {
        super(claimName, claimCondition);
        this.stringProvider = stringProvider;
    }

}
