package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.flow.shared.application.configuration.uitenantid.UiTenantIdRuleConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * A {@link UiTenantIdRuleConfig} that determines the ui tenant id based on the OAuth 2.0 client id.
 */
@Plugin(
        displayName = "OAuth 2.0 Client ID UI Tenant ID Rule",
        description = "Sets the UI tenant ID value to the OAuth 2.0 client ID for an authorization code grant request."
)
@Builder
@NoArgsConstructor
public final class OAuth2ClientIdUiTenantIdRuleConfig implements UiTenantIdRuleConfig {
}
