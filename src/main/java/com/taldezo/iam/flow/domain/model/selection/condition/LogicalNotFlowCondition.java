/*
 * Negates one wrapped condition: each evaluation asks the inner condition and inverts its answer,
 * and the display name wraps the inner name. For example, wrapping AlwaysFalseCondition reads
 * NOT(FALSE) and is fulfilled; nesting two of these restores the inner result.
 */
package com.taldezo.iam.flow.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.application.configuration.selection.condition.LogicalNotFlowConditionConfig;

import jakarta.inject.Inject;

@LogicForConfig(LogicalNotFlowConditionConfig.class)
public class LogicalNotFlowCondition implements FlowCondition {

    private final FlowCondition innerCondition;

    @Inject
    public LogicalNotFlowCondition(FlowCondition innerCondition) {
        this.innerCondition = innerCondition;
    }

    @Override
    public boolean isFulfilled() {
        return !innerCondition.isFulfilled();
    }

    @Override
    public String displayName() {
        return "NOT(" + innerCondition.displayName() + ")";
    }

}
