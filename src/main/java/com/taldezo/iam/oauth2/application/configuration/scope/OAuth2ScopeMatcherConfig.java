/*
 * Holds a regular expression for scope names and a case-sensitivity switch. It rebuilds the
 * expression with the chosen flag on demand. Both condition configs in this package embed it as
 * their scope matcher.
 */
package com.taldezo.iam.oauth2.application.configuration.scope;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
        description = "A matcher that allows to match one or more scopes in the context of OAuth2 / OpenID Connect.",
        displayName = "OAuth 2.0 Scope Matcher"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class OAuth2ScopeMatcherConfig {

    /**
     * Stored pattern for the scope name. The caseSensitivityProperty value names the caseSensitive
     * field below, which ties the two properties together.
     */
    @RegexProperty(
        description = "The regular expression the scope name is matched against.",
        optional = false,
        exampleValues = {
            "write",
            "users:write",
            ".*:write",
            "users:.*",
        },
        caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY,
        caseSensitivityProperty = "caseSensitive"
    )
    private Pattern scopeNamePattern;

    /**
     * A primitive boolean, so a builder or no-args instance that never sets it holds false. The
     * "true" default exists only as an annotation string.
     */
    @BooleanProperty(
        description = "If enabled, the case of characters is considered when matching the scope name against the pattern.",
        optional = true,
        defaultValue = "true"
    )
    private boolean caseSensitive;

    /**
     * Builds a new Pattern from the stored pattern's source text on every call, with no flags kept
     * from the stored one. CASE_INSENSITIVE is added only when caseSensitive is false. Example:
     * "users:.*" with caseSensitive false matches "Users:Write".
     */
    public Pattern compile() {
        return Pattern.compile(scopeNamePattern.pattern(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

}
