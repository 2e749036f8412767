/*
 * Declares the flow step behind the push-activation actions: fetch a challenge, skip, decline for
 * good, or check whether activation has finished.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface CrontoPushActivationStep extends FlowStep {

    StepResult retrievePushActivationChallenge();

    StepResult skip();

    StepResult never();

    /**
     * queryOnly is passed through unchanged from CrontoPushActivation.checkCompleted.
     */
    StepResult checkCompleted(boolean queryOnly);


    /**
     * Step action for flows that offer Cronto push activation.
     */
    enum CrontoPushActivationStepActions implements StepAction {
        /**
         * Push activation is possible.
         */
        CRONTO_PUSH_ACTIVATION_POSSIBLE,
    }
}
