/*
 * Describes an authentication step that also provides identity and can identify the user from SAML
 * assertion attributes, producing a StepResult for the flow.
 */
package com.taldezo.iam.saml2.domain.model.sp.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpAssertionAttributes;

public interface Saml2UserIdentifyingStep extends AuthenticationFlowStep, IdentityProvidingFlowStep {

    /**
     * Interface fields are implicitly public static final, so this red flag is shared by every
     * implementer and referenced through the interface name.
     */
    RedFlag SAML2_IDP_INITIATED_SSO_USER_IDENTIFY_REQUIRED_RED_FLAG = RedFlag.builder()
            .name("SAML2_IDP_INITIATED_SSO_USER_IDENTIFY_REQUIRED")
            .build();

    StepResult identify(Saml2SpAssertionAttributes attributes);
}
