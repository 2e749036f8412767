/*
 * Builds the step object a caller asks for from the current flow state, which is resolved lazily
 * through providers on each call. currentFlowStep checks that the state carries a step. typedStep
 * then either builds an adapter for the two special step types or returns the state's own step if
 * it matches the requested type. Whatever is returned is passed to
 * PreProcessorInvocationHandler.intercept together with the current flow processors.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationStep;
import com.taldezo.iam.flow.domain.model.dynamicactivation.DynamicStepActivationStepAdapter;
import com.taldezo.iam.flow.domain.model.session.CurrentlyExpectedStepAction;
import com.taldezo.iam.flow.domain.model.statemachine.FlowState;
import com.taldezo.iam.flow.domain.model.step.GotoCapableStep;
import com.taldezo.iam.flow.domain.model.step.GotoStepAdapter;
import com.taldezo.iam.flow.infrastructure.intercept.PreProcessorInvocationHandler;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Optional;

public final class CurrentStepFactory {

    private final Provider<FlowState> flowState;
    private final Provider<Collection<FlowProcessor>> flowProcessors;
    private final Provider<CurrentlyExpectedStepAction> currentlyExpectedStepAction;
    private final Provider<FlowAttributeRepository> attributes;

    @Inject
    public CurrentStepFactory(Provider<FlowState> flowState,
            Provider<Collection<FlowProcessor>> flowProcessors,
            Provider<CurrentlyExpectedStepAction> currentlyExpectedStepAction,
            Provider<FlowAttributeRepository> attributes) {
        this.flowState = flowState;
        this.flowProcessors = flowProcessors;
        this.currentlyExpectedStepAction = currentlyExpectedStepAction;
        this.attributes = attributes;
    }

    public <T extends FlowStep> Optional<T> currentFlowStep(Class<T> expectedType) {
        // States such as the ConstantState values report no step and are rejected here before any
        // adapter is built.
        FailureException.checkTrue(flowState.get().hasStep(), "no current step available");
        return typedStep(expectedType)
                .map(step -> PreProcessorInvocationHandler.intercept(step, expectedType, flowProcessors.get()));
    }

    private <T extends FlowStep> Optional<T> typedStep(Class<T> expectedType) {
        // Only an exact class match counts: requests for these two types get an adapter around the
        // current step, so the step itself need not implement them.
        if (expectedType.equals(DynamicStepActivationStep.class)) {
            return Optional.of(expectedType.cast(dynamicStepActivationStep()));
        }
        if (expectedType.equals(GotoCapableStep.class)) {
            return Optional.of(expectedType.cast(gotoStep()));
        }
        // Any other type yields the state's step only if it is an instance of expectedType;
        // otherwise the result is empty rather than an error.
        return flowState.get().getStep().filter(expectedType::isInstance).map(expectedType::cast);
    }

    private DynamicStepActivationStep dynamicStepActivationStep() {
        var state = flowState.get();
        // Each orElseThrow throws NoSuchElementException when the state lacks a step or config or
        // no step action is currently expected; the action is resolved now, while attributes stay
        // a provider.
        return new DynamicStepActivationStepAdapter(
                state.getStep().orElseThrow().stepResultFactory(),
                state.getStepConfig().orElseThrow(),
                currentlyExpectedStepAction.get().stepAction().orElseThrow(),
                state.getStep().orElseThrow().getDescription(),
                attributes);
    }

    private GotoCapableStep gotoStep() {
        var state = flowState.get();
        // Unlike the dynamic-activation adapter, this one receives the expected-action provider
        // itself, so the adapter reads the action later rather than now.
        return new GotoStepAdapter(
                state.getStep().orElseThrow().stepResultFactory(),
                state.getStepConfig().orElseThrow(),
                currentlyExpectedStepAction,
                state.getStep().orElseThrow().getDescription());
    }
}
