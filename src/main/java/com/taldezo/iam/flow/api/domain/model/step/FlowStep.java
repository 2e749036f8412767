package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;

import java.util.Optional;

/**
 * Execution context of a step. Steps are defined recursively over sub-flows.
 * Thus, FlowMechanisms appear as leaf nodes and are told to operate by a FlowOperator only.
 * This interface does not prevent clients to directly depend on a flow mechanism implementation.
 * However, their callbacks shall be used to process the outcome of the flow's operations.
 */
public interface FlowStep {

    /**
     * Perform some initialization that depends on previous steps.
     * Implementations shall not handle user input with this method.
     */
    StepResult initialize();

    /**
     * Finalize any resources associated with this step.
     */
    default void finalizeStep() {
        // no-op by default
    }

    /**
     * Some steps may have additional state that has to be transferred to StepResult.
     *
     * @return empty optional if step does not have additional states
     */
    default Optional<StepSession> createSession() {
        // Steps without extra state need no override. An empty result means no step session is
        // attached.
        return Optional.empty();
    }

    /**
     * Describe essential internal state of step related nodes of the flow, e.g.
     * the selected group name in "LdapGroupSelector".
     */
    String getDescription();

    /**
     * @return a factory for {@link StepResult}s. If no custom {@code StepResultBuilder} is required, the default factory
     *         {@link DefaultStepResultFactory} can be used.
     * @see StepResult for a more detailed description of the factory and different purposes of {@code StepResult}
     *      values.
     */
    default StepResultFactory stepResultFactory() {
        // A new factory is created on every call, so nothing is cached or shared between results.
        // Steps override this when they need a custom StepResultBuilder.
        return new DefaultStepResultFactory();
    }
}
