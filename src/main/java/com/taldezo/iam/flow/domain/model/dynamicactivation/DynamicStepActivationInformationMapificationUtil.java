/*
 * Converts one step's activation information to and from a flat map holding the step id string and
 * three boolean flags. The key strings, including the one for deactivatable exactly as written,
 * are part of the stored form. Renaming any of them would make demapify miss values mapified
 * earlier.
 */
package com.taldezo.iam.flow.domain.model.dynamicactivation;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

public class DynamicStepActivationInformationMapificationUtil {

    private static final String ACTIVATED_KEY = "activated";
    private static final String STEP_ID_KEY = "stepId";
    private static final String ACTIVATABLE_KEY = "activatable";
    private static final String DEACTIVATABLE_KEY = "deactivateable";

    public static MapifiedValues mapify(DynamicStepActivationInformation information) {
        return mapifiedValues()
            .put(ACTIVATED_KEY, information.isActivated())
            .put(STEP_ID_KEY, information.getStepId().stepId())
            .put(ACTIVATABLE_KEY, information.isActivatable())
            .put(DEACTIVATABLE_KEY, information.isDeactivatable())
            .build();
    }

    /**
     * Uses the all-args constructor, so the reads must follow the field order: stepId,
     * activatable, deactivatable, activated. Swapping two boolean reads would still compile but
     * would silently mix up the flags.
     */
    public static DynamicStepActivationInformation demapify(MapifiedValues values) {
        return new DynamicStepActivationInformation(
            new StepId(values.get(STEP_ID_KEY)),
            values.get(ACTIVATABLE_KEY),
            values.get(DEACTIVATABLE_KEY),
            values.get(ACTIVATED_KEY)
        );
    }

}
