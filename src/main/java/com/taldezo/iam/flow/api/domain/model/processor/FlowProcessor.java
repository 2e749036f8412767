package com.taldezo.iam.flow.api.domain.model.processor;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Collection;
import java.util.Optional;

/**
 * Allows the control of a flow's execution using multiple hook points in the flow process.<br>
 * The order in which the methods are called is:
 * <pre>
 * 0. preFlowStarted
 * for each step in flow:
 *    1. preInitializeStep             		() (LB: unchanged, UB: preInitializeStep)
 *    2. initializeStep                		() (LB: previous, UB: initializeStep)
 *    3. postProcessInitializeStepResult	(step exec result) (LB: unchanged, UB: postInitializeStep)
 *    4. preStepMethod  				(method name, args) (LB: unchanged, UB: preFlowRequestMethod)
 *    5. processStepRequest            		(method name, params) (LB: previous, UB: processFlowRequest)
 *    5b. onSkip            			()
 *    6. postProcessStepResult  			(flow response) (LB: unchanged, UB: postFlowRequestMethod)
 * </pre>
 * LB refers to invocation on the "lower bound" runtime (usually the current server); UB refers to invocation on the "upper bound"
 * runtime (usually the Airlock CLM).<br>
 *
 * <p>
 * During (0.) and (3.) through (6.), the {@link FlowProcessor} may replace the
 * respective result of the previous (i.e., lower bound) processor, in order to prevent the upper bound processor from receiving
 * the previous result.
 */
public interface FlowProcessor {

	/**
	 * Is called prior to the start of the flow.
	 *
	 * @return optionally a non-null {@link FlowProcessorFailureResult} containing the failure result.
	 */
	default Optional<FlowProcessorFailureResult> preFlowStarted() {
		// Empty means this processor does not fail the flow before it starts.
		return Optional.empty();
	}

	/**
	 * Step 5b of the order above: runs for a step that is skipped. The default ignores it.
	 */
	default void onSkip(FlowStep skippedStep) {
		// do nothing
	}

	/**
	 * The default does nothing with the exception.
	 */
	default void handleException(RuntimeException e) {
		// do nothing
	}

	/**
	 * Is called prior to the initialization of the current step.
	 *
	 * @param currentStep
	 *            Current step of flow
	 * @return a changed or unchanged result. A changed result will replace the respective result of
	 *         the previous {@link FlowProcessor}, in order to prevent upper bound processors 'far away' from the end-user
	 *         from receiving any results that the end user already received.
	 */
	default FlowProcessorResult preInitializeStep(FlowStep currentStep) {
		// Returning the unchanged result leaves the previous processor's result in place.
		// Implementations therefore only override the hooks they need.
		return FlowProcessorResult.unchangedResult();
	}

	/**
	 * Is called after the current step was initialized. In case of a EpaFlowResponse a non-empty
	 * {@link FlowProcessorResult} will replace the respective initialization result of the previous processor, preventing upper
	 * bound processors from receiving any information that the end user already received.
	 *
	 * @param initResult
	 *            Result of the step initialization
	 * @param currentStep
	 *            Current step of flow
	 * @return a changed or unchanged result
	 */
	default FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
		// Unchanged by default, so the previous processor's initialization result is passed on as
		// it is.
		return FlowProcessorResult.unchangedResult();
	}

	/**
	 * Is called after the current step is prepared to be requested by the end user
	 *
	 * @param currentStep
	 *            Current step of flow
	 * @param methodName
	 *            Name of the flow method specified by the end user
	 * @param arguments
	 *            Additional requested information
	 * @return a changed result or an unchanged result if there is nothing to change. A changed result will
	 *         overwrite the given request so this can be used for example for redirection purposes.
	 */
	default FlowProcessorResult preStepMethod(FlowStep currentStep, String methodName, Collection<Object> arguments) {
		// An unchanged result keeps the end user's request as given. A changed result replaces
		// that request, for example to redirect.
		return FlowProcessorResult.unchangedResult();
	}

	/**
	 * Is called after the user requested additional information from the current step. In case of a EpaFlowResponse a non-empty
	 * {@link FlowProcessorResult} will replace the respective request result of the previous processor, preventing upper bound
	 * processors from receiving any information that the end user already received.
	 *
	 * @param result
	 *            Result of the current step
	 * @param currentStep
	 *            Current step of flow
	 * @return a changed or unchanged result
	 */
	default FlowProcessorResult postProcessStepResult(StepResult result, FlowStep currentStep) {
		// Unchanged by default, so the previous processor's request result is passed on.
		return FlowProcessorResult.unchangedResult();
	}

	/**
	 * Is called whenever the flow has been completed successfully (i.e., the flow will complete with a successful result).<br>
	 * In case this method is implemented, processors in lower-bound runtimes will still receive a success result.
	 */
	default void flowSucceeded() {
		// do nothing
	}

	/**
	 * Is called whenever the flow has been completed by ending in an unsuccessful state (i.e., the flow will complete with a
	 * unsuccessful result).<br>
	 * In case this method is implemented, processors in lower-bound runtimes will still receive an unsuccessful result.
	 */
	default void flowFailed() {
		// do nothing
	}
}
