/*
 * Declares one rule of the scope translator: a regex for scope names and the property key to show
 * in place of a matching scope. OAuth2ScopeTranslator walks a list of these entries. The first
 * entry whose pattern matches a scope supplies that scope's key. Lombok generates the getters, the
 * builder and both constructors.
 */
package com.taldezo.iam.oauth2.application.configuration.scope;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
        description = "Defines translation rules for OAuth 2.0 scopes to human-readable explanations.",
        displayName = "OAuth 2.0 Scope Translation Entry"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
public class OAuth2ScopeTranslationEntry {

    /**
     * The translator tests this with matcher(scope).matches(), so the whole scope name must match.
     * Example: "Auth.*" matches "AuthRead" but not "MyAuth", and "admin" matches only the exact
     * scope "admin".
     */
    @RegexProperty(
        description = "Regular expression matched against the OAuth 2.0 scopes. If the expression matches, the \"" + PROPERTY_KEY_DISPLAY_NAME + "\" is used instead of the scope name.",
        optional = false,
        exampleValues = { "Auth.*", "admin" }
    )
    private Pattern scopePattern;

    /**
     * Only the key string is stored. The lookup order in the description, from properties files to
     * frontend prefixes to the raw scope name, is performed by code that consumes this key, not by
     * this class.
     */
    @StringProperty(description = ""
            + "<p>Specifies the property key for the scope's human-readable name or description. "
            + "The system looks up translations in the following order:</p>"
            + "\n\n"
            + "<p>1. Checks strings_xx.properties file for the specified key</p>\n"
            + "<p>2. If not found, frontend translations in the xx.properties files of the Loginapp SDK are used, "
            + "using the following pattern: <code>&lt;prefix&gt;.&lt;scope&gt;</code></p>\n"
            + "<p>3. If there is no frontend translation, the scope name is used as is</p>"
            + "\n\n"
            + "<p>Available frontend translation prefixes by context:</p>\n"
            + "<table>\n"
            + "\t<tr>\n"
            + "\t\t<td>Authentication Flow:</td>\n"
            + "\t\t<td><code>authentication.oauth2.consent.scope.</code></td>\n"
            + "\t</tr>\n"
            + "\t<tr>\n"
            + "\t\t<td>OAuth 2.0 Consent Management:</td>\n"
            + "\t\t<td><code>protected.oauth2.consents.consent.scope.</code></td>\n"
            + "\t</tr>\n"
            + "\t<tr>\n"
            + "\t\t<td>OAuth 2.0 Session Management:</td>\n"
            + "\t\t<td><code>protected.oauth2.sessions.session.scope.</code></td>\n"
            + "\t</tr>\n"
            + "</table>\n"
            + "<p>\n"
            + "Example frontend translations for the scope <code>read</code> on all three pages:\n"
            + "<pre><code>\n"
            + "\tauthentication.oauth2.consent.scope.read=Read user profile data\n"
            + "\tprotected.oauth2.consents.consent.scope.read=Read user profile data\n"
            + "\tprotected.oauth2.sessions.session.scope.read=Read user profile data\n"
            + "</code></pre>\n"
            + "</p>\n",
        optional = false,
        displayName = OAuth2ScopeTranslationEntry.PROPERTY_KEY_DISPLAY_NAME
    )
    private String translationKey;

    /**
     * Used in the annotations above its declaration. This is legal because annotation values only
     * need a compile-time constant, and forward-reference rules do not apply to them. The constant
     * keeps the field's display name and the scopePattern description in step.
     */
    private static final String PROPERTY_KEY_DISPLAY_NAME = "Translation Key";

}
