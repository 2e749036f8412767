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
 * Will add the scopes from the subject token's "scope" data.
 *
 * <p>If the subject token's "scope" data is string-valued, it is parsed as an OAuth 2.0 access token scope as
 * defined in <a href="https://www.rfc-editor.org/rfc/rfc6749#section-3.3" target="_blank">RFC6749</a>. If the subject
 * token's "scope" data is string-valued but its format does not conform with the specification, it will be ignored.
 * </p>
 * <p>If the subject token's "scope" data is a string array, each value is parsed as a single OAuth 2.0 scope value as
 * defined in <a href="https://www.rfc-editor.org/rfc/rfc6749#section-3.3" target="_blank">RFC6749</a>.
 * If the subject token's "scope" data is an array but any of its values is not a string or does not conform with
 * the specification, the whole array will be ignored. </p>
 * <p>If the subject token's "scope" data is not present, is neither a string nor a string array, or is an empty
 * array, it will be ignored.</p>
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Plugin(displayName = "Add Scope From Subject Token", description =
            """
                <p>Will add the scopes from the subject token's "scope" data.</p>\
                <p>If the subject token's "scope" data is string-valued, it is parsed as an OAuth 2.0 access token scope \
                as defined in <a href="https://www.rfc-editor.org/rfc/rfc6749#section-3.3" target="_blank">RFC6749</a>. \
                If the subject token's "scope" data is string-valued but its format does not conform with the \
                specification, it will be ignored.</p>\
                <p>If the subject token's "scope" data is a string array, each value is parsed as a single OAuth 2.0 \
                scope value as defined in <a href="https://www.rfc-editor.org/rfc/rfc6749#section-3.3" \
                target="_blank">RFC6749</a>. If the subject token's "scope" data is an array but any of its values is \
                not a string or does not conform with the specification, the whole array will be ignored.</p>\
                <p>If the subject token's "scope" data is not present, is neither a string nor a string array, \
                or is an empty array, it will be ignored.</p>\
                """
)
public final class OAuth2TokenExchangeSubjectTokenScopeProcessorConfig implements OAuth2TokenExchangeScopeProcessorConfig {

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
