package com.taldezo.iam.flow.api.domain.model.step;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.NonNull;

/**
 * The name of a flow's step. For most cases one instance of step is run in
 * whole flow, but some steps can be run multiple time. It will have one id,
 * but will have several ordinal (sub ids).
 */
public record StepId(@NonNull String stepId) {

    public static final int STEP_ID_MAX_LENGTH = 30;

    /**
     * Bean-style getter returning the same value as the record accessor stepId().
     */
    public String getStepId() {
        return stepId;
    }

    @Override
    public String toString() {
        return stepId;
    }
}
