package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * This authentication flow step allows to set a password.
 */
public interface SetPasswordAuthenticationFlowStep extends FlowStep {

    /**
     * Takes the new password and returns the step result, which may ask for further calls.
     */
    StepResult setPassword(Password password);

    /**
     * Actions returned by the {@link SetPasswordAuthenticationFlowStep}, if further flow calls are required.
     */
    enum SetPasswordStepActions implements StepAction {
        /**
         * Returned while the flow is still waiting for the new password.
         */
        NEW_PASSWORD_REQUIRED,
    }

}
