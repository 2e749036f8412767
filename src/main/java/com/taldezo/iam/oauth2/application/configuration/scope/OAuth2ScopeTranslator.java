/*
 * Maps a scope name to a translation property key by scanning an ordered list of translation
 * entries. The first entry whose regex matches the whole scope name supplies the key. When no
 * entry matches, the result is empty.
 */
package com.taldezo.iam.oauth2.application.configuration.scope;

import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopeTranslatorSpec;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * Translates OAuth 2.0 scopes to human-readable translations.
 *
 */
@Plugin(
        description = "Plugin to transform OAuth 2.0 scopes to human-readable versions. These translations are used on multiple pages, where\n"
                + "end-users interact with scopes, e.g. on the consent or self-service session management page.\n"
                + "Scope translations are only used in the Loginapp and have no effect in the Adminapp.",
        displayName = "OAuth 2.0 Scope Translator"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OAuth2ScopeTranslator implements OAuth2ScopeTranslatorSpec {

    @PluginListProperty(
            description = "List of translation rules for OAuth 2.0 scopes.\n"
                    + "If more than one scope translation matches a scope name, the first translation found in the list will be used.",
            optional = false
    )
    @Singular
    private List<OAuth2ScopeTranslationEntry> scopeTranslations;

    @Override
    public Optional<String> getPropertyKey(String scope) {
        // Stops at the first match, so a broad pattern placed earlier hides later ones. Example:
        // with entries ["admin.*" gives "k1", ".*" gives "k2"], the scope "adminRead" yields "k1"
        // and "read" yields "k2".
        for (OAuth2ScopeTranslationEntry translation : scopeTranslations) {
            // matches() requires the full string to match, unlike find(). So the pattern "read"
            // does not match the scope "read:all".
            if (translation.getScopePattern().matcher(scope).matches()) {
                return Optional.of(translation.getTranslationKey());
            }
        }
        // Reached when the list is empty or no pattern matched the scope.
        return Optional.empty();
    }
}
