/*
 * Configures a custom claim with a fixed boolean value. logic() packs the claim name, condition
 * and static value into one CustomStaticBooleanClaimSettings object and gives the extractor a
 * supplier that returns it.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStaticBooleanClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStaticBooleanClaimSettings;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Custom claim containing a fixed, configured boolean value.
 */
@Plugin(displayName = "Static Boolean Custom Claim",
        description = "A static boolean claim.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public final class CustomStaticBooleanClaimConfig extends GenericCustomClaimConfig {
    /**
     * Being a primitive, it reads false in an instance made by the no-arg constructor until a
     * value is bound.
     */
    @BooleanProperty(optional = true,
            defaultValue = "false",
            description = "Static value of this claim. If the checkox is ticked, the claim will have the value <code>true</code>, otherwise <code>false</code>.")
    private boolean staticValue;

    @Builder
    public CustomStaticBooleanClaimConfig(String claimName, boolean staticValue, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
        this.staticValue = staticValue;
    }

    @Override
    public UserClaimExtractor<?> logic() {
        // The settings are captured once per logic() call, unlike the getter references other
        // claim configs pass, so the supplier keeps returning this same object; staticValue is
        // copied into it at this point.
        CustomStaticBooleanClaimSettings settings = new CustomStaticBooleanClaimSettings(getClaimName(), getClaimCondition(), staticValue);
        return new CustomStaticBooleanClaimExtractor(() -> settings);
    }

    public boolean getStaticValue() {
        return staticValue;
    }
}
