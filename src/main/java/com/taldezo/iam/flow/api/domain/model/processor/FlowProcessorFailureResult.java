/*
 * Carries a step failure reported by a flow processor and turns it into a StepResult. Instances
 * come from the builder or the two failureResult factories. The private constructor fills in an
 * empty map, new attributes and a DefaultStepResultFactory for absent values, so toStepResult can
 * chain its calls without null checks.
 */
package com.taldezo.iam.flow.api.domain.model.processor;

import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;

import java.util.Map;

import lombok.Builder;
import lombok.NonNull;

/**
 * Failed result of a flow processor.
 */
@Builder(toBuilder = false)
public final class FlowProcessorFailureResult {
	private final StepError error;

	private final Map<String, Object> metaData;
	private final AdditionalAttributes additionalAttributes;
	private final StepResultFactory stepResultFactory; //Optional: will use DefaultStepResultFactory if not set

	public static FlowProcessorFailureResult failureResult(StepError error, StepResultFactory stepResultFactory) {
		return builder().error(error).stepResultFactory(stepResultFactory).build();
	}

	public static FlowProcessorFailureResult failureResult(StepError error,
			Map<String, Object> metaData,
			StepResultFactory stepResultFactory) {
		// Map.copyOf makes an unmodifiable copy and throws NullPointerException for a null map or
		// any null key or value, so callers without metadata should use the two-argument overload.
		return builder().error(error).metaData(Map.copyOf(metaData)).stepResultFactory(stepResultFactory).build();
	}

	private FlowProcessorFailureResult(@NonNull StepError error,
			Map<String, Object> metaData,
			AdditionalAttributes additionalAttributes,
			StepResultFactory stepResultFactory) {
		this.error = error;
		this.metaData = metaData != null ? metaData : Map.of();
		this.additionalAttributes = additionalAttributes != null ? additionalAttributes : new AdditionalAttributes();
		this.stepResultFactory = stepResultFactory != null ? stepResultFactory : new DefaultStepResultFactory();
	}

	public StepResult toStepResult() {
		return stepResultFactory.fail(error).metadata(metaData).additionalAttributes(additionalAttributes).build();
	}
}
