package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.scope;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Will add the scopes from the token exchange "scope" request parameter.
 *
 * <p>If the token exchange "scope" request parameter is not provided or empty, no scopes will be added.</p>
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Plugin(displayName = "Add Scope From Request Parameter", description =
            """
                <p>Will add the scopes from the token exchange "scope" request parameter.</p>\
                <p>If the token exchange "scope" request parameter is not provided or empty, no scopes will be added.</p>\
                """)
public final class OAuth2TokenExchangeRequestParameterScopeProcessorConfig implements OAuth2TokenExchangeScopeProcessorConfig {

    /**
     * An optional list of regular expressions. If the list is configured, only scope values matching any of the
     * regular expressions will be added. Scope values that do not match any of the configured regular expressions
     * will be ignored. <p>If the list is not configured, all the scope values will be added.</p>
     */
    @RegexListProperty(
        displayName = "Add only scopes matching",
        description = """
            An optional list of regular expressions. \
            If the list is configured, only scope values matching any of the regular expressions will be added. \
            Scope values that do not match any of the configured regular expressions will be ignored. \
            If the list is not configured, all the scope values will be added.""",
        optional = true,
        minElements = 1
    )
    @Getter
    private List<Pattern> patterns;
}
