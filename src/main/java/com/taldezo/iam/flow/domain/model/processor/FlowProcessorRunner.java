/*
 * Runs a collection of FlowProcessors, in the collection's iteration order, around a flow step.
 * Skip and exception notifications reach every processor, while preProcess and postProcess walk
 * the processors only until one marks its result final. The constructor is private, so instances
 * come from the two static factories.
 */
package com.taldezo.iam.flow.domain.model.processor;

import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.function.BiFunction;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class FlowProcessorRunner {

    private final Collection<FlowProcessor> processors;

    public static FlowProcessorRunner flowProcessorRunner(Collection<FlowProcessor> processors) {
        return new FlowProcessorRunner(processors);
    }

    public static FlowProcessorRunner on(FlowProcessor... processors) {
        return new FlowProcessorRunner(Arrays.asList(processors));
    }

    public void onSkip(FlowStep skippedStep) {
        processors.forEach(processor -> processor.onSkip(skippedStep));
    }

    public void handleException(RuntimeException e) {
        processors.forEach(processor -> processor.handleException(e));
    }

    /**
     * Returns the changed result of the last processor that reported a change before the walk
     * stopped, or empty if none did. Example: A changes to X, B is unchanged but final, C is never
     * called, so X is returned.
     */
    public Optional<StepResult> preProcess(FlowStep step,
            BiFunction<FlowProcessor, FlowStep, FlowProcessorResult> function) {

        Optional<StepResult> changedResult = Optional.empty();
        for (FlowProcessor processor : processors) {
            FlowProcessorResult result = function.apply(processor, step);

            if (result.isChanged()) {
                changedResult = result.getChangedResult();
            }

            if (result.isFinalResult()) {
                break;
            }
        }
        return changedResult;
    }

    /**
     * Each processor sees the result as left by the processors before it, so the order of the
     * collection decides what later processors receive.
     */
    public StepResult postProcess(StepResult result, FlowStep step, FlowProcessorFunction processing) {
        StepResult lastResult = result;
        for (FlowProcessor processor : processors) {
            FlowProcessorResult procResult = processing.process(processor, lastResult, step);

            if (procResult.isChanged()) {
                // A processor that reports a change must supply the new result, or this throws.
                lastResult = procResult.getChangedResult().orElseThrow();
            }

            if (procResult.isFinalResult()) {
                break;
            }
        }
        return lastResult;
    }

}
