/*
 * Configures a claim whose value comes from a format string rather than a fixed value. The
 * constructor passes the claim name and condition to the shared base and keeps the format in this
 * class. logic() wraps the name, the condition and the raw format in a CustomStringClaimSettings
 * and gives it to a CustomStringFormatClaimExtractor, which decides how placeholders are resolved.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStringClaimSettings;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStringFormatClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "String Format Custom Claim",
        description = "A custom formatted string claim.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@NoArgsConstructor
public final class CustomStringFormatClaimConfig extends GenericCustomClaimConfig {

    @StringProperty(
            description = "The value is defined using a format string consisting of one or multiple context data values.\n"
                    + "Context data field items can be referenced with ${contextDataField} and will be replaced with the value of\n"
                    + "the referenced context data field.",
            optional = false,
            displayName = "Value Format",
            isMultiLineText = true,
            suggestedValues = { "${surname} ${givenname}", "${street} ${streetNumber}", "${zipcode} ${town}" })
    private String format;

    @Builder
    public CustomStringFormatClaimConfig(String claimName, String format, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
        this.format = format;
    }

    @Override
    public UserClaimExtractor<?> logic() {
        // The format is passed unchanged, in the same settings position that the static-string
        // config uses for its fixed value. Only the extractor class differs between the two
        // configs.
        CustomStringClaimSettings settings = new CustomStringClaimSettings(getClaimName(), getClaimCondition(), format);
        // The lambda captures the single settings instance built above, so every call to the
        // supplier returns that same object, and later edits to format are not seen by this
        // extractor.
        return new CustomStringFormatClaimExtractor(() -> settings);
    }
}
