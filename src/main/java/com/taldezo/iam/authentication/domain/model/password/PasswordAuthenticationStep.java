package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Checks only a password. The username is not part of this interface, so the user must already be
 * identified.
 */
public interface PasswordAuthenticationStep extends AuthenticationFlowStep {

    StepResult checkPassword(Password password);

    /**
     * Actions returned by the {@link PasswordAuthenticationStep}, if further flow calls are required.
     */
    enum PasswordStepActions implements StepAction {
        /**
         * Returned while waiting for the password alone, with no username requested.
         */
        PASSWORD_ONLY_REQUIRED,
    }

    /**
     * Errors returned by the {@link PasswordAuthenticationStep}.
     */
    enum PasswordStepErrors implements StepError {
        PASSWORD_WRONG,
    }

}
