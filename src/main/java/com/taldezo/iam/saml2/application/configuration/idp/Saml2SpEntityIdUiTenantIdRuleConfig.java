package com.taldezo.iam.saml2.application.configuration.idp;

import com.taldezo.iam.flow.shared.application.configuration.uitenantid.UiTenantIdRuleConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Sets the UI tenant ID value of a flow execution to the SAML 2.0 SP entity ID of the request's issuer,
 * for an SP-initiated request on IAM as IdP.
 */
@Plugin(
    description = "Sets the UI tenant ID value to the SAML 2.0 SP entity ID of the issuer for an SP-initiated request on " +
    		"IAM as IdP.",
    displayName = "SAML 2.0 SP Entity ID UI Tenant ID Rule"
)
@NoArgsConstructor
@Builder
public final class Saml2SpEntityIdUiTenantIdRuleConfig implements UiTenantIdRuleConfig {
}
