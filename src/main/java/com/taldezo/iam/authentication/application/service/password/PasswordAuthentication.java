/*
 * Forwards a password check to the PasswordAuthenticationStep of the flow from
 * FlowProvider.getCurrentOrStartNew() and returns that flow's FlowResult.
 */
package com.taldezo.iam.authentication.application.service.password;

import com.taldezo.iam.authentication.domain.model.password.PasswordAuthenticationStep;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

public final class PasswordAuthentication {

    private final FlowProvider flowProvider;

    @Inject
    public PasswordAuthentication(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    public FlowResult checkPassword(Password password) {
        // The password is captured in the lambda and reaches the step only when the flow runs the
        // function.
        return flowProvider.getCurrentOrStartNew().execute(step -> step.checkPassword(password), PasswordAuthenticationStep.class);
    }

}
