package com.taldezo.iam.flow.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Feature interface for steps that offer goto functionality.
 *
 * For more details see {@link com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget}.
 */
public interface GotoCapableStep extends FlowStep {

    /**
     * @return step result ({@link StepResult.StepResultType#STAY}) with data
     *         {@link com.taldezo.iam.flow.domain.model.InteractiveGotoTargetCollection} containing possible goto targets
     */
    StepResult retrieveGotoTargets();

    /**
     * Runs a goto to the given target step and returns the resulting step result.
     */
    StepResult doGoto(StepId target);

    /**
     * As used by GotoStepAdapter: GOTO_FAILED means the target is not offered; FAIL_GOTO_TRIGGERED
     * means the target is configured to count as a failure.
     */
    enum GotoCapableStepError implements StepError {
        GOTO_FAILED, FAIL_GOTO_TRIGGERED
    }
}
