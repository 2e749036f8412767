package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.scope;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Will add the scopes values from the configured list.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Plugin(displayName = "Add Static Scope", description = "Will add the scopes values from the configured list.")
public final class OAuth2TokenExchangeStaticScopeProcessorConfig implements OAuth2TokenExchangeScopeProcessorConfig {

    /**
     * The values that will be added to the scope.
     *
     * <p>Scope tokens must consist of the following characters: %x21 / %x23-5B / %x5D-7E (see
     * <a href="https://www.rfc-editor.org/rfc/rfc6749#section-3.3" target="_blank">RFC6749</a>)</p>.
     */
    @StringListProperty(
        description =
            """
            <p>The values that will be added to the scope.</p><p>Scope tokens must consist of the following characters: \
            %x21 / %x23-5B / %x5D-7E (see <a href="https://www.rfc-editor.org/rfc/rfc6749#section-3.3" \
            target="_blank">RFC6749</a>)</p>.\
            """,
        validationRegex = "[\\x21\\x23-\\x5B\\x5D-\\x7E]+",
        optional = false,
        minElements = 1
    )
    @Getter
    private List<String> values;
}
