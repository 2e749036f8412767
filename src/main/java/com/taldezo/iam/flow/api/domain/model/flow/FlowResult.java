package com.taldezo.iam.flow.api.domain.model.flow;

import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import java.util.Map;
import java.util.Optional;

/**
 * Contains the result of the execution of a {@link Flow}.
 */
public interface FlowResult {

    /**
     * If the flow was successfully completed, it can contain a result.
     */
    boolean flowCompletedSuccessfully();

    /**
     * If the step that was just executed returned a push to another step, this field will contain the respective type of step. Otherwise, the
     * empty container is returned.
     */
    Optional<StepAction> nextStep();

    /**
     * If the step that was just executed has returned any data, this field will contain the respective data. Otherwise, the empty container is
     * returned.
     */
    <T extends StepResultData> Optional<T> data();

    /**
     * The values are untyped, so readers must cast what they take out.
     */
    Map<String, Object> metadata();

    /**
     * As all flows are currently required to contain the same type of additional attributes at their completion, this is represented here.
     */
    AdditionalAttributes additionalAttributes();

    /**
     * Returns true if the step returned a failure.
     */
    boolean isFailed();

    /**
     * If the step that was just executed has returned an error, this field will contain the respective error. Otherwise, the empty container is
     * returned.
     */
    Optional<StepError> error();

    /**
     * If the step that was just executed has returned any data, this method returns an optional of it, typed as the given type. If there is
     * no data, the empty container is returned.
     */
    default <T extends StepResultData> Optional<T> data(Class<T> type) {
        // The type argument is not checked against the data; it only fixes T for the caller. A
        // mismatch therefore shows up as ClassCastException where the value is used, not here.
        return data();
    }

    /**
     * Reported separately from isFailed() and error().
     */
    boolean hasInternalError();

}
