/*
 * A flow condition that is fulfilled when the current flow holds a
 * Saml2IdpInitiatedSsoFlowAttribute. The attribute service comes through a Provider, so each
 * isFulfilled call fetches the service at evaluation time rather than keeping one instance from
 * construction.
 */
package com.taldezo.iam.saml2.domain.model.sp.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2IdpInitiatedSsoConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(Saml2IdpInitiatedSsoConditionConfig.class)
public final class Saml2IdpInitiatedSsoCondition implements FlowCondition {

    /**
     * The same text is returned by displayName().
     */
    public static final String SAML2_IDP_INITIATED_SSO_CONDITION_DISPLAY_NAME = "IdP-Initiated SSO Flow On SP";

    private final Provider<FlowAttributeService> attributes;

    @Inject
    public Saml2IdpInitiatedSsoCondition(Provider<FlowAttributeService> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean isFulfilled() {
        // Only the attribute's presence counts; its contents are not inspected.
        return attributes.get().findAttribute(Saml2IdpInitiatedSsoFlowAttribute.class).isPresent();
    }

    public String displayName() {
        return SAML2_IDP_INITIATED_SSO_CONDITION_DISPLAY_NAME;
    }
}
