/*
 * Constant condition that is fulfilled on every call, tied by @LogicForConfig to
 * AlwaysTrueConditionConfig; it holds no state, so the injectable constructor has nothing to set.
 */
package com.taldezo.iam.flow.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysTrueConditionConfig;

import jakarta.inject.Inject;

@LogicForConfig(AlwaysTrueConditionConfig.class)
public class AlwaysTrueCondition implements FlowCondition {

    @Inject
    public AlwaysTrueCondition() {
        // no-op
    }

    @Override
    public boolean isFulfilled() {
        return true;
    }

    @Override
    public String displayName() {
        // Becomes the leaf text inside composite names, e.g. NOT(TRUE).
        return "TRUE";
    }
}
