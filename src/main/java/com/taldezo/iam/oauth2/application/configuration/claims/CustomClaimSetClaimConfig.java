/*
 * Configures a custom claim whose value is a JSON object made of nested custom claims. Both logic
 * variants wrap the nested extractors in a CustomClaimSetClaimExtractor and pass claim name and
 * condition as method references, so those are read when the extractor asks for them. The variants
 * differ in when nested extractors are created: once, up front, or anew on each supplier call with
 * the given settings.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimExtractorSettings;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomClaimSetClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Claim Set Custom Claim",
        description = "A custom claim introducing a JSON Object in the response.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class CustomClaimSetClaimConfig extends GenericCustomClaimConfig {

    /**
     * Elements are themselves GenericCustomClaimConfig, so a claim set can contain further claim
     * sets and nest to any depth.
     */
    @PluginListProperty(description = "Custom claims to include in the object.", optional = false, minElements = 1)
    @Getter
    private List<GenericCustomClaimConfig> customClaims;


    @Override
    public UserClaimExtractor<?> logic() {
        // Nested extractors are built eagerly here, once per call to logic, and the supplier below
        // always returns this same list.
        List<UserClaimExtractor<?>> extractors = customClaims.stream()
                .map(CustomClaimConfig::logic)
                .collect(Collectors.toList());
        return new CustomClaimSetClaimExtractor(this::getClaimName, this::getClaimCondition, () -> extractors);
    }

    @Override
    public UserClaimExtractor<? extends Claim<?>> logic(CustomClaimExtractorSettings settings) {
        // Unlike logic(), the nested list is rebuilt every time the supplier is invoked, each
        // nested config receiving the same settings.
        return new CustomClaimSetClaimExtractor(this::getClaimName,
                this::getClaimCondition,
                () -> getCustomClaims().stream()
                        .map(customClaimConfig -> customClaimConfig.logic(settings))
                        .collect(Collectors.toList()));
    }

    /**
     * The given list is stored as passed, without copying.
     */
    @Builder
    public CustomClaimSetClaimConfig(String claimName, List<GenericCustomClaimConfig> customClaims,
            ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
        this.customClaims = customClaims;
    }

}
