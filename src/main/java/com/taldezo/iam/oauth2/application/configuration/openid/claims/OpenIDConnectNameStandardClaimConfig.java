/*
 * Configures the OpenID Connect "name" claim as a plugin. Unlike the single-field claim configs
 * beside it, it stores a format string that can reference several context data fields through
 * ${field} placeholders. logic() passes that string, with the inherited claim condition, to a
 * NameClaimExtractor. No placeholder is parsed or substituted in this class.
 */
package com.taldezo.iam.oauth2.application.configuration.openid.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.openid.claims.OpenIDConnectStandardClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.openid.standard.NameClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * {@link OpenIDConnectStandardClaimConfig} for the "name" claim. Extracts the name value based on a format string
 * with context data values.
 */
@Plugin(description = "The \"name\" claim", displayName = "OIDC Name Standard Claim")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class OpenIDConnectNameStandardClaimConfig extends OpenIDConnectStandardClaimConfig {

    /**
     * With the suggested value "${surname} ${givenname}", two fields are referenced, separated by
     * one space. The string is stored verbatim and is not checked here for balanced braces or
     * known field names.
     */
    @StringProperty(displayName = "Value Format", optional = false, suggestedValues = {"${surname} ${givenname}"},
          description = "The value is defined using a format string consisting of one or multiple context data values."
                + "\n"
                + "Context data field items can be referenced with ${contextDataField} and will be replaced with the "
                + "value of" + "\n" + "the referenced context data field.")
    private String format;

    @Override
    public UserClaimExtractor<?> logic() {
        // The first argument is a template rather than a single field name, unlike the other
        // standard claim configs.
        return new NameClaimExtractor(format, getClaimCondition());
    }

    @Builder
    public OpenIDConnectNameStandardClaimConfig(String format, ClaimConditionConfig claimCondition) {
        // The condition is passed to the superclass before the format is stored.
        super(claimCondition);
        this.format = format;
    }

}
