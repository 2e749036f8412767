package com.taldezo.iam.flow.api.domain.model.flow;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A flow of steps.
 * <p>
 * The flow is locked upon instantiation.
 * <p>
 * The flow offers the means to execute a step. If the step is successfully executed within the flow,
 * the flow moves on to the next step, if any.
 * <p>
 * Failing to execute a step will also trigger a push to the next step, depending on the implementation.
 * <p>
 * Execution behavior of the steps depends on the implementation of the various execute methods.
 * <p>
 * Immutable implementation recommended.
 * <p>
 * Upon successful call of the flow's execute method or the flow's completion, the flow is unlocked in the repository.
 */
public interface Flow {

    /**
     * Executes a step within a homogeneous flow where all steps have the same type of configuration.
     *
     * @throws FlowException if there is no current step
     * @throws FlowException if the step supplied does not match the required step
     */
    <L extends FlowStep> FlowResult execute(Function<L, StepResult> step, Class<L> stepClass);

    /**
     * Executes a step within a homogeneous flow where all steps have the same type of configuration.
     * <p>
     * The additional type parameter allows for different configuration types, e.g. to ensure the configuration contains
     * the necessary information for a specific implementation of FlowStep L.
     *
     * @throws FlowException if there is no current step
     * @throws FlowException if the step supplied does not match the required step
     * @throws FlowException if the configuration of the step supplied does not match the required configuration
     */
    <L extends FlowStep, C extends FlowStepConfig> FlowResult execute(BiFunction<L, C, StepResult> step, Class<L> stepClass,
                    Class<C> configClass);

    /**
     * Represents the result of the flow's last execute method call.
     */
    FlowResult lastResult();
}
