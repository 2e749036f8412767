/*
 * Sets a new password by running SetPasswordAuthenticationFlowStep.setPassword in the flow from
 * FlowProvider.getCurrentOrStartNew().
 */
package com.taldezo.iam.authentication.application.service.password;

import com.taldezo.iam.authentication.domain.model.password.SetPasswordAuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

public final class SetPassword {

    private final FlowProvider flowProvider;

    @Inject
    public SetPassword(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult setPassword(Password newPassword) {
        // The new password is captured by the lambda, and the resulting FlowResult is returned to
        // the caller unchanged.
        return flowProvider.getCurrentOrStartNew().execute(step -> step.setPassword(newPassword), SetPasswordAuthenticationFlowStep.class);
    }
}
