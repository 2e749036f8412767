/*
 * Configures a UI tenant ID rule keyed on the OAuth 2.0 client ID: a regular expression to test
 * the client ID, and a replacement value to use as the tenant ID when it matches. Lombok generates
 * getters, a builder and both constructors. The class itself only stores the two required values,
 * which are applied wherever UiTenantIdRuleConfig instances are consumed.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.flow.shared.application.configuration.uitenantid.UiTenantIdRuleConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

/**
 * An {@link UiTenantIdRuleConfig} that determines the ui tenant id based on the OAuth 2.0 client id.
 */
@Plugin(
        displayName = "OAuth 2.0 Client ID Pattern UI Tenant ID Rule",
        description = "Sets the UI Tenant ID to a static value if the OAuth 2.0 client ID for an authorization code grant request\n" +
                "matches a regex pattern."
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2ClientIdPatternUiTenantIdRuleConfig implements UiTenantIdRuleConfig {

    /**
     * A compile-time constant so the same text can serve as the pattern property's displayName and
     * inside the value property's description string.
     */
    private static final String CLIENT_ID_PATTERN_DISPLAY_NAME = "OAuth 2.0 Client ID Pattern";

    @RegexProperty(
            displayName = CLIENT_ID_PATTERN_DISPLAY_NAME,
            description = "If the OAuth 2.0 client ID matches this pattern, the UI tenant ID will be set to the value of UI Tenant ID Value.",
            exampleValues = {".*", ".*-admin", "(.*)@mail\\.com"},
            optional = false
    )
    private Pattern clientIdPattern;

    private static final String UI_TENANT_ID_VALUE_DISPLAY_NAME = "UI Tenant ID Value";

    @StringProperty(
            displayName = UI_TENANT_ID_VALUE_DISPLAY_NAME,
            description = "If the OAuth 2.0 client ID matches " + CLIENT_ID_PATTERN_DISPLAY_NAME + ", " +
                    "the UI tenant ID will be set to the value configured by this plugin. " +
                    "This replacement pattern may contain back-references to the pattern configured in " +
                    CLIENT_ID_PATTERN_DISPLAY_NAME + ".",
            exampleValues = {"$1", "fixed-value", "tenant-id-$1"},
            optional = false
    )
    private String uiTenantIdValue;
}
