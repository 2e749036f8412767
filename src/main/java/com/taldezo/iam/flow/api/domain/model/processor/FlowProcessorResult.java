package com.taldezo.iam.flow.api.domain.model.processor;

import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Processor result that wraps a potentially changed {@link StepResult}.
 */
@Getter
@AllArgsConstructor
public class FlowProcessorResult {

	/**
	 * True only for results from finalResult. A final result stops the processing chain at this
	 * processor.
	 */
	private final boolean finalResult;
	/**
	 * Empty means the result of the previous processor stays in place.
	 */
	private final Optional<StepResult> changedResult;

	/**
	 * @deprecated Function has the same meaning as {@link FlowProcessorResult#unchangedResult}.
	 */
	@SuppressWarnings({ "PMD.MissingOverride", "java:S1133" })
	@Deprecated(forRemoval = true, since = "8.4")
	public static FlowProcessorResult noResult() {
		// Produces the same value as unchangedResult.
		return new FlowProcessorResult(false, Optional.empty());
	}

	/**
	 * Use this static method to create a {@link FlowProcessorResult} that contains no changes to the {@link StepResult}
	 * created by the previous processors in the chain.
	 * 
	 * @return a {@link FlowProcessorResult} with no changed values and the former result remains unchanged
	 */
	public static FlowProcessorResult unchangedResult() {
		return new FlowProcessorResult(false, Optional.empty());
	}

	/**
	 * Use this static method to create a {@link FlowProcessorResult} with a new result. The new {@link StepResult} will be
	 * passed to processors in the upper bound runtimes.
	 *
	 * @param newResult
	 *            the new, changed result.
	 * @return a {@link FlowProcessorResult} with the new result.
	 */
	public static FlowProcessorResult changedResult(StepResult newResult) {
		// Optional.of throws a NullPointerException for a null newResult.
		return new FlowProcessorResult(false, Optional.of(newResult));
	}

	/**
	 * Method to return a FlowProcessor result that will not be processed by further entities, i.e., will stop the processing
	 * chain at this processor instance.
	 *
	 * @param newResult
	 *            the new result.
	 * @return the new {@link FlowProcessorResult} that will halt the further processing chain.
	 */
	public static FlowProcessorResult finalResult(StepResult newResult) {
		// Marks the result as final and also as changed. A null newResult throws a
		// NullPointerException.
		return new FlowProcessorResult(true, Optional.of(newResult));
	}

	public boolean isChanged() {
		// True for results from both changedResult and finalResult.
		return changedResult.isPresent();
	}
}
