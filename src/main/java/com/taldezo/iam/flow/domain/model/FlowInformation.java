/*
 * Immutable value that pairs a flow's id and multi-flow type with the step action to take next.
 */
package com.taldezo.iam.flow.domain.model;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import lombok.Value;

@Value
public class FlowInformation {

    FlowId flowId;
    MultiFlowType flowType;
    StepAction nextStep;
}
