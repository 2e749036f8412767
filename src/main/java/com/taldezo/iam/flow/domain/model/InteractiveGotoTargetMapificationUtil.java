/*
 * Converts a single interactive goto target to and from a two-entry map. The entries hold the
 * target step's id string under "stepId" and its failure flag under "treatedAsFailure". Both
 * directions share the key constants, so a round trip keeps both values.
 */
package com.taldezo.iam.flow.domain.model;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

public class InteractiveGotoTargetMapificationUtil {

    private static final String STEP_ID_KEY = "stepId";
    private static final String TREATED_AS_FAILURE_KEY = "treatedAsFailure";

    /**
     * Reads both keys unconditionally, which matches mapify, since mapify writes both for every
     * target.
     */
    public static InteractiveGotoTarget demapify(MapifiedValues values) {
        return new InteractiveGotoTarget(
            new StepId(values.get(STEP_ID_KEY)),
            values.get(TREATED_AS_FAILURE_KEY)
        );
    }

    public static MapifiedValues mapify(InteractiveGotoTarget target) {
        return mapifiedValues()
            .put(STEP_ID_KEY, target.getTargetStepId().stepId())
            .put(TREATED_AS_FAILURE_KEY, target.isTreatedAsFailure())
            .build();
    }

}
