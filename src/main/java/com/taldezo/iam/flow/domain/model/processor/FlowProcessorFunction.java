/*
 * Callback for FlowProcessorRunner.postProcess that applies one processor to the current step
 * result and step, reporting change and finality.
 */
package com.taldezo.iam.flow.domain.model.processor;

import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface FlowProcessorFunction {
    FlowProcessorResult process(FlowProcessor processor, StepResult result, FlowStep step);
}
