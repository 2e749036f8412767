/*
 * Internal result data that names the step to jump to. mapify turns it into a one-entry map under
 * "targetStepId", and demapify rebuilds it from that entry. Lombok makes it immutable and rejects
 * a null target.
 */
package com.taldezo.iam.flow.impl.domain.model.step;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.InternalStepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor
public class GotoTargetData implements InternalStepResultData {
    private static final String TARGET_STEP_ID_KEY = "targetStepId";

    @NonNull
    StepId targetStepId;

    public MapifiedValues mapify() {
        Map<String, Object> values = new HashMap<>();

        values.put(TARGET_STEP_ID_KEY, targetStepId.stepId());

        return new MapifiedValues(values);
    }

    public static GotoTargetData demapify(MapifiedValues values) {
        // A stored value that is not a String throws ClassCastException at the cast.
        return new GotoTargetData(new StepId((String) values.get(TARGET_STEP_ID_KEY)));
    }
}
