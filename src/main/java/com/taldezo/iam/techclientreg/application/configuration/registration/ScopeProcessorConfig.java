/*
 * Declares the plugin settings for the scope metadata attribute as a list of allowed patterns,
 * with Lombok getters, constructors and builder. Per its description, the requested scope string
 * is split on spaces and each scope is kept if at least one pattern matches it.
 */
package com.taldezo.iam.techclientreg.application.configuration.registration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.techclientreg.api.application.configuration.oauth2.OAuth2ClientMetadataProcessorConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.regex.Pattern;

@Plugin(displayName = "Scope Processor", description = ScopeProcessorConfig.DESCRIPTION)
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ScopeProcessorConfig implements OAuth2ClientMetadataProcessorConfig {
    protected static final String DESCRIPTION = "Processes the \"scope\" metadata attribute. " +
            "The value from the request is interpreted as a space-separated list of scopes. " +
            "All scopes that match against at least one of the allowed scope patterns are accepted, " +
            "the others are ignored.";

    @RegexListProperty(description = "A list of regular expressions that define the allowed scopes. " +
            "Requested scopes not matching any of these patterns are ignored." +
            "<p>The default value makes sure the scopes do not include characters outside the set " +
            "<code>%x20-21 / %x23-5B / %x5D-7E</code> (NQCHAR). " +
            "For more information see <a href=\"https://datatracker.ietf.org/doc/html/rfc6749#appendix-A\" target=\"_blank\">RFC 6749</a>.</p>",
            defaultValue = {"[\\x21\\x23-\\x5B\\x5D-\\x7E]+"},
            optional = true,
            minElements = 1,
            exampleElements = {"scope1", "[a-zA-Z0-9_.-]+"}
    )
    @Singular
    private List<Pattern> allowedScopes;
}
