/*
 * Configures an interactive step in authentication flows that identifies the user from the
 * assertion a local SAML 2.0 SP receives from its remote IdP. It holds the SP entity ID, which is
 * resolved to a domain Saml2SpEntityId, and an authentication method ID, which is turned into an
 * AuthenticationMethod by AuthenticationMethodFactory. Shared step settings come from
 * AbstractInteractiveFlowStepConfig, and the Groups annotation fixes the order of the editor
 * sections. The license annotation ties the step to the SamlSp module.
 */
package com.taldezo.iam.saml2.application.configuration.sp;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderIdConfig;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import lombok.NoArgsConstructor;

/**
 * Configuration of the SAML 2.0 User Identifying Step. The step identifies the user from the
 * assertion that the configured local SP receives from its remote IdP.
 */
@Plugin(
        displayName = "SAML 2.0 User Identifying Step",
        description = """
            <p>Identifies the user by SAML 2.0 SSO with a remote identity provider (IdP).</p>\
            <p>The SP Entity ID must refer to a SAML 2.0 Flow SP configured in the Loginapp's SAML SP \
            Settings (Flow Auth). Its settings define how the user ID and further attributes are \
            taken from the assertion.</p>""")
@Groups(
        openGroups = {"Basic Settings"},
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@PluginLicenseRestriction(moduleAffiliation = "SamlSp")
@NoArgsConstructor
public final class Saml2UserIdentifyingStepConfig
        extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows {

    // Looked up by the name "entityId" in the Loginapp's configuration validators.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(optional = false, displayName = "SP Entity ID",
            description = "The entity ID of the SAML 2.0 Flow SP that receives the assertion for this step.")
    private Saml2ServiceProviderIdConfig entityId;

    // The length is capped by TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH; two
    // steps of this type that both keep the default SAML2 share one identifier for failed
    // attempts.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(
            description = "The identifier of the authentication method for this step. Since the authentication method is also the"
                    + " identifier for failed login attempts for this step, distinct identifiers must be chosen if multiple instances"
                    + " of the same step type are used.",
            displayName = "Authentication Method ID",
            defaultValue = "SAML2",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true)
    private String authenticationMethodId;

    // Dereferences entityId, so the property must be set, which its optional = false declaration
    // requires; the raw ID string is wrapped as a Saml2SpEntityId.
    public Saml2SpEntityId getSaml2SpEntityId() {
        return Saml2SpEntityId.spEntityId(entityId.getSpEntityId());
    }

    // Resolves the method on each call from the stored ID, which is handed to the factory as it
    // is, including null if nothing set it.
    public AuthenticationMethod getAuthenticationMethod() {
        return AuthenticationMethodFactory.authMethodFor(authenticationMethodId);
    }
}
