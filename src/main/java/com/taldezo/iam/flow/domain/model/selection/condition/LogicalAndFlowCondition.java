/*
 * Combines a list of inner conditions with logical AND, both when evaluating and when building a
 * readable name from their display names. Instances come from injection or from the Lombok
 * builder, whose @Singular methods add one inner condition at a time.
 */
package com.taldezo.iam.flow.domain.model.selection.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.application.configuration.selection.condition.LogicalAndFlowConditionConfig;

import jakarta.inject.Inject;

import lombok.Builder;
import lombok.Singular;

import java.util.List;
import java.util.stream.Collectors;

@LogicForConfig(LogicalAndFlowConditionConfig.class)
public class LogicalAndFlowCondition implements FlowCondition {

    private final List<FlowCondition> innerConditions;

    @Override
    public boolean isFulfilled() {
        // The fold starts at true, and once a is false, && skips the remaining isFulfilled calls;
        // an empty list yields true. E.g. [TRUE, FALSE] goes true, true, false.
        return innerConditions.stream().reduce(true, (a, b) -> a && b.isFulfilled(), Boolean::logicalAnd);
    }

    @Inject
    @Builder
    public LogicalAndFlowCondition(@Singular List<FlowCondition> innerConditions) {
        this.innerConditions = innerConditions;
    }

    @Override
    public String displayName() {
        // An empty list renders as "()".
        return innerConditions.stream().map(FlowCondition::displayName).collect(Collectors.joining(" AND ", "(", ")"));
    }
}
