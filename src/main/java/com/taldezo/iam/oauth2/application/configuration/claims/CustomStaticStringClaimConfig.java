/*
 * Holds a claim name, an optional condition and a fixed string, and turns them into a claim
 * extractor through logic(). The constructor passes the name and condition to the shared base and
 * keeps the value in this class. logic() packs all three into one CustomStringClaimSettings and
 * hands that to a CustomStaticStringClaimExtractor.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStaticStringClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStringClaimSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Static String Custom Claim",
        description = "A static string claim.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@NoArgsConstructor
public final class CustomStaticStringClaimConfig extends GenericCustomClaimConfig {

    @StringProperty(description = "Static value of this claim.",
            optional = false,
            exampleValues = {"value"})
    private String staticValue;

    @Builder
    public CustomStaticStringClaimConfig(String claimName, String staticValue, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
        this.staticValue = staticValue;
    }

    @Override
    public UserClaimExtractor<?> logic() {
        // The settings are built once per logic() call, and the supplier below returns that same
        // object every time. A later change to staticValue does not reach an extractor that was
        // already created.
        CustomStringClaimSettings settings =
                new CustomStringClaimSettings(getClaimName(), getClaimCondition(), staticValue);
        return new CustomStaticStringClaimExtractor(() -> settings);
    }
}
