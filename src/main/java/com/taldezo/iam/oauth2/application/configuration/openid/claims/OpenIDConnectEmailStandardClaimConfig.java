/*
 * Configures the OpenID Connect "email" claim as a plugin. It holds the name of one context data
 * field and, when asked, combines that name with the inherited claim condition into an
 * EmailClaimExtractor. The field is set by the builder constructor, or starts null after the
 * no-argument constructor from @NoArgsConstructor. Because logic() reads the field at call time,
 * it must be set before logic() is called.
 */
package com.taldezo.iam.oauth2.application.configuration.openid.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.openid.claims.OpenIDConnectStandardClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.openid.standard.EmailClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * {@link OpenIDConnectStandardClaimConfig} for the "email" claim. Extracts the email value from context data.
 */
@Plugin(description = "The \"email\" claim. The resulting email address must conform to"
      + " <a href=\"https://tools.ietf.org/html/rfc5322\" target=\"_blank\">RFC 5322</a>.",
      displayName = "OIDC Email Standard Claim")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class OpenIDConnectEmailStandardClaimConfig extends OpenIDConnectStandardClaimConfig {

    /**
     * Holds only the field name, not the address itself. No lookup or RFC 5322 format check
     * happens in this class.
     */
    @StringProperty(description = "The context data field that should be included in the \"email\" claim. If the "
          + "context data field does not contain a value or the value does not conform the format of <a "
          + "href=\"https://tools.ietf.org/html/rfc5322\" target=\"_blank\">RFC 5322</a>, the claim will not be "
          + "included in the response.", optional = false, exampleValues = {"email"})
    private String contextDataField;

    @Override
    public UserClaimExtractor<?> logic() {
        // Builds a new extractor on every call, so reassigning the field affects only extractors
        // built afterwards.
        return new EmailClaimExtractor(contextDataField, getClaimCondition());
    }

    @Builder
    public OpenIDConnectEmailStandardClaimConfig(String contextDataField, ClaimConditionConfig claimCondition) {
        // The condition goes to the superclass first, and logic() later reads it through
        // getClaimCondition().
        super(claimCondition);
        this.contextDataField = contextDataField;
    }
}
