/*
 * Sends a new password to the password reset step of the current flow, starting a flow if none
 * exists. It returns the flow's outcome.
 */
package com.taldezo.iam.publicselfservice.application.service;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.publicselfservice.domain.model.step.PasswordResetStep;

import jakarta.inject.Inject;

public class PasswordReset {

    private final FlowProvider flow;

    @Inject
    public PasswordReset(FlowProvider flow) {
        this.flow = flow;
    }

    public FlowResult setPassword(Password newPassword) {
        // The flow resolves the PasswordResetStep named by the class argument. It then applies the
        // lambda to that step and wraps its result in a FlowResult.
        return flow.getCurrentOrStartNew().execute(step -> step.setPassword(newPassword),
                PasswordResetStep.class);
    }
}
