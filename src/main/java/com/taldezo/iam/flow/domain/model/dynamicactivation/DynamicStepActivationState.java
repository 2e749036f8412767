/*
 * Immutable set of the step ids that have been dynamically activated, held as a multi-flow scoped
 * attribute. withActivatedStep and withDeactivatedStep each copy the set and return a new
 * instance. mergeWith keeps only the newer state, so the latest set replaces the earlier one
 * rather than being unioned with it. The set is persisted as a list of id strings.
 */
package com.taldezo.iam.flow.domain.model.dynamicactivation;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

@Getter
public final class DynamicStepActivationState implements MultiFlowScopedFlowAttribute<DynamicStepActivationState> {

    private static final String STEP_IDS_KEY = "stepIds";

    private final Set<StepId> activatedSteps;

    public DynamicStepActivationState(Set<StepId> activatedSteps) {
        // The passed set is wrapped, not copied, so any later change the caller makes to that set
        // still shows through this instance.
        this.activatedSteps = Collections.unmodifiableSet(activatedSteps);
    }

    public DynamicStepActivationState() {
        this(Collections.emptySet());
    }

    @Override
    public DynamicStepActivationState mergeWith(DynamicStepActivationState newAttribute) {
        return newAttribute;
    }

    /**
     * The list order follows the set's iteration order, which is HashSet order for states built by
     * the with methods.
     */
    public MapifiedValues mapify() {
        return mapifiedValues()
            .put(
                STEP_IDS_KEY,
                activatedSteps.stream()
                    .map(StepId::getStepId)
                    .toList()
            )
            .build();
    }

    public static DynamicStepActivationState demapify(MapifiedValues values) {
        return new DynamicStepActivationState(
            values.demapifySimpleSet(
                STEP_IDS_KEY,
                stepId -> new StepId((String) stepId)
            )
        );
    }

    /**
     * Adding an id that is already activated leaves the contents unchanged, yet a new instance is
     * still returned. Removing an absent id below behaves the same way.
     */
    public DynamicStepActivationState withActivatedStep(StepId stepToActivate) {
        Set<StepId> activated = new HashSet<>(activatedSteps);

        activated.add(stepToActivate);

        return new DynamicStepActivationState(activated);
    }

    public DynamicStepActivationState withDeactivatedStep(StepId stepToDeactivate) {
        Set<StepId> activated = new HashSet<>(activatedSteps);

        activated.remove(stepToDeactivate);

        return new DynamicStepActivationState(activated);
    }
}
