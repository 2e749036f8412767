/*
 * Configuration type for a flow condition that has no settings, so only its type carries meaning.
 * The plugin annotation describes it as telling IdP-initiated SSO flows apart from directly
 * started ones on the service provider side.
 */
package com.taldezo.iam.saml2.application.configuration.sp;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * With no fields, the no-args constructor and the builder both produce equivalent instances.
 */
@Plugin(
    description = "Only relevant on the SAML 2.0 Service Provider side: This condition is true if the current flow was "
        + "initiated by a SAML 2.0 IdP-initiated SSO attempt (as opposed to the flow "
        + "having been started directly).<br>"
        + "This can be used to distinguish between a local login attempt and an IdP-initiated attempt within the same "
        + "authentication flow. The IdP can select a specific authentication flow by sending a Relay State whose "
        + "contents are matched against the flow's Application Selector.",
    displayName = "IdP-Initiated SSO Flow On SP"
)
@PluginLicenseRestriction(moduleAffiliation = "SamlSp")
@NoArgsConstructor
@Builder
public final class Saml2IdpInitiatedSsoConditionConfig implements FlowConditionConfig {
}
