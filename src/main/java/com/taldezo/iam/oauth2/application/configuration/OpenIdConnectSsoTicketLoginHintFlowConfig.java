/*
 * Chooses SSO ticket interpretation of login_hint as an OpenIdConnectLoginHintFlowConfig. The
 * class has no fields, so picking this type is its only setting.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * With no properties, the builder and the no-argument constructor both yield an equivalent empty
 * instance. Unlike the username variant, there is no getter or all-arguments constructor.
 */
@Plugin(
        displayName = "OIDC SSO Ticket Login Hint Flow Settings",
        description = "The OIDC <code>login_hint</code> parameter will be interpreted as SSO ticket. "
                + "The SSO ticket is stored in the session and can then be used by "
                + "a \"SSO Ticket Authentication Step\" using a \"OIDC SSO Ticket Login Hint Extractor\" in the authentication flow. ")
@Builder
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OpenIdConnectSsoTicketLoginHintFlowConfig implements OpenIdConnectLoginHintFlowConfig {

}
