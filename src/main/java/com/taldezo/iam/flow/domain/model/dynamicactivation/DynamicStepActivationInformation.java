/*
 * Immutable, builder-built snapshot of one step: its id, whether it can be activated or
 * deactivated, and whether it is activated now.
 */
package com.taldezo.iam.flow.domain.model.dynamicactivation;

import com.taldezo.iam.flow.api.domain.model.step.StepId;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DynamicStepActivationInformation {

    StepId stepId;
    boolean activatable;
    boolean deactivatable;
    boolean activated;
}
