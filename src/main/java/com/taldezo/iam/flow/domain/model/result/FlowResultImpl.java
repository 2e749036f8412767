/*
 * Immutable FlowResult built from a step result or from an existing FlowResult plus an error. The
 * static factories map each outcome onto a combination of completion flag, next step, error and
 * internal-error flag, and then copy data, metadata and additional attributes across.
 */
package com.taldezo.iam.flow.domain.model.result;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder(builderClassName = "FlowResultImplBuilder")
public class FlowResultImpl implements FlowResult {

    /**
     * Set only for SUCCESS and SKIP outcomes; STAY leaves it false without being a failure.
     */
    boolean flowCompletedSuccessfully;

    @NonNull Optional<StepAction> nextStep;

    @NonNull Optional<StepError> error;

    @NonNull Optional<StepResultData> data;

    @NonNull Map<String, Object> metadata;

    @NonNull AdditionalAttributes additionalAttributes;

    boolean internalError;

    /**
     * Unchecked cast: a caller asking for the wrong StepResultData subtype gets a
     * ClassCastException only when it reads the value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends StepResultData> Optional<T> data() {
        return (Optional<T>) data;
    }

    @Override
    public Map<String, Object> metadata() {
        return metadata;
    }

    private static FlowResultImplBuilder successCompleted() {
        return builder().flowCompletedSuccessfully(true);
    }

    private static FlowResultImplBuilder successStay(StepAction nextStep) {
        Preconditions.checkNotNull(nextStep);
        return builder().nextStep(Optional.of(nextStep));
    }

    private static FlowResultImplBuilder failedRetry(StepAction nextStep, StepError error) {
        Preconditions.checkNotNull(error);
        Preconditions.checkNotNull(nextStep);
        return builder().nextStep(Optional.of(nextStep)).error(Optional.of(error));
    }

    private static FlowResultImplBuilder failed(StepError error) {
        Preconditions.checkNotNull(error);
        return builder().error(Optional.of(error));
    }

    public static FlowResultImpl of(StepResult result) {
        FlowResultImplBuilder builder;

        // SUCCESS and SKIP both count as completed. STAY needs a next action, FAIL_RETRY needs a
        // next action and an error, and any type not listed here is treated as a failure that
        // needs an error. A missing required value throws from orElseThrow.
        if (result.hasType(StepResult.StepResultType.SUCCESS) || result.hasType(StepResult.StepResultType.SKIP)) {
            builder = successCompleted();
        } else if (result.hasType(StepResult.StepResultType.STAY)) {
            builder = successStay(result.nextAction().orElseThrow());
        } else if (result.hasType(StepResult.StepResultType.FAIL_RETRY)) {
            builder = failedRetry(result.nextAction().orElseThrow(), result.error().orElseThrow());
        } else if (result.hasType(StepResult.StepResultType.INTERNAL_ERROR)) {
            // Unlike the other failure kinds, an internal error may come without a StepError.
            builder = internalError(result.error());
        } else {
            builder = failed(result.error().orElseThrow());
        }
        return builder.data(result.resultData())
                .metadata(result.metadata())
                .additionalAttributes(result.additionalAttributes())
                .build();
    }

    private static FlowResultImplBuilder internalError(Optional<StepError> error) {
        return builder().internalError(true)
                .error(error);
    }

    /**
     * A result that had a next step becomes a retry failure keeping that step, while one without
     * becomes a plain failure. The completion flag and the internal-error flag both end up false.
     */
    public static FlowResultImpl withError(FlowResult result, StepError error) {
        FlowResultImplBuilder builder;

        if (result.nextStep().isPresent()) {
            builder = failedRetry(result.nextStep().get(), error);
        } else {
            builder = failed(error);
        }
        return builder.data(result.data())
                .metadata(result.metadata())
                .additionalAttributes(result.additionalAttributes())
                .build();
    }

    @Override
    public AdditionalAttributes additionalAttributes() {
        return additionalAttributes;
    }

    public static FlowResultImplBuilder builder() {
        return new FlowResultImplBuilder().nextStep(Optional.empty())
                .error(Optional.empty())
                .data(Optional.empty())
                .additionalAttributes(new AdditionalAttributes())
                .metadata(Map.of());
    }

    /**
     * Example: a STAY result has no error and no internal error, so it is neither failed nor
     * completed.
     */
    @Override
    public boolean isFailed() {
        return error.isPresent() || internalError;
    }

    public boolean hasInternalError() {
        return internalError;
    }
}
