/*
 * Restricts the scopes of issued tokens to an allow list set by an administrator. The plugin
 * framework fills allowedScopes from the annotated list property. processor() then turns each
 * string into an OAuth2Scope and gives the resulting set to a new whitelist processor, which
 * decides what is kept.
 */
package com.taldezo.iam.oauth2.application.configuration.as;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeProcessor;
import com.taldezo.iam.oauth2.domain.model.token.scope.OAuth2GrantedScopeWhitelistProcessor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

@Plugin(
        description = "Allows to restrict scope of issued tokens to the configured values.",
        displayName = "OAuth 2.0 Granted Scope Whitelist")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public final class OAuth2GrantedScopeWhitelistProcessorConfig implements OAuth2TokenEndpointGrantedScopeProcessorConfig {

    /**
     * Each entry must be one or more characters in the ranges 0x21, 0x23-0x5B and 0x5D-0x7E, which
     * excludes space, double quote and backslash, so a value such as "read write" fails
     * validation. The property is mandatory and needs at least one element.
     */
    @StringListProperty(
            description = "Restricts the scope of issued tokens to the configured values."
                    + "<p>Scopes may only contain the following characters: "
                    + "<code>0-9, A-Z, a-z, !, #, $, %, &, ', (, ), *, +, ',', -, ., /, :, "
                    + ";, &lt;, &gt;, =, ?, @, [, ], ^, _, `, {, }, |, ~</code></p>",
            optional = false,
            exampleElements = {"authenticated", "aisp", "extended_transaction_history", "pisp", "cbpii"},
            validationRegex = "[\\x21\\x23-\\x5B\\x5D-\\x7E]+",
            minElements = 1)
    private List<String> allowedScopes;

    @Override
    public OAuth2GrantedScopeProcessor processor() {
        // The strings are collected into a Set, so their configured order is not kept. The call
        // relies on allowedScopes being set, which the mandatory property with minElements 1 is
        // meant to ensure.
        return new OAuth2GrantedScopeWhitelistProcessor(
                allowedScopes.stream().map(OAuth2Scope::of).collect(Collectors.toSet()));
    }
}
