/*
 * Constant condition that is never fulfilled, tied by @LogicForConfig to
 * AlwaysFalseConditionConfig; it holds no state, so the injectable constructor has nothing to set.
 */
package com.taldezo.iam.flow.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysFalseConditionConfig;

import jakarta.inject.Inject;

@LogicForConfig(AlwaysFalseConditionConfig.class)
public class AlwaysFalseCondition implements FlowCondition {

    @Inject
    public AlwaysFalseCondition() {
        // no-op
    }

    @Override
    public boolean isFulfilled() {
        return false;
    }

    @Override
    public String displayName() {
        // Becomes the leaf text inside composite names, e.g. (TRUE AND FALSE).
        return "FALSE";
    }
}
