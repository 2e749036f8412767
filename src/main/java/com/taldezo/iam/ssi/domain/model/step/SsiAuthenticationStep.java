package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;

/**
 * A flow step that provides SSI based authentication using an SSI provider.
 */
public interface SsiAuthenticationStep extends AuthenticationFlowStep, IdentityProvidingFlowStep, SsiVerificationStep {
}
