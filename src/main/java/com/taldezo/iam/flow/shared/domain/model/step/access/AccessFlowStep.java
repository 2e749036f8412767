package com.taldezo.iam.flow.shared.domain.model.step.access;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * A flow step which grants the user access to a protected resource.
 */
public interface AccessFlowStep extends FlowStep {

    /**
     * Initiates the access logic if not yet initiated.
     * For a protected resource, this method is called during the request to the client. This allows the step
     * to perform activities that need to happen before the client (e.g. a web browser) is redirected back to
     * the protected resource.
     */
    StepResult access();

    /**
     * Actions for {@link AccessFlowStep}s.
     */
    enum AccessStepActions implements StepAction {
        /**
         * The only action for access steps; a result carrying it signals that access() still has
         * to be called before the flow can go on.
         */
        ACCESS_CALL_REQUIRED
    }

}
