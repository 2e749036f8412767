/*
 * Wraps any error name in a StepError value that can only be created through the static factory,
 * since the constructor is private. Lombok's @NonNull rejects a null name.
 */
package com.taldezo.iam.flow.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.StepError;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Use this StepError for a dynamically created error with a given name.
 */
@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class DynamicStepError implements StepError {

    @NonNull
    private String name;

    public static StepError dynamicStepError(final String errorName) {
        return new DynamicStepError(errorName);
    }

    @Override
    public String toString() {
        // Returns the bare name, so logging or quoting the error shows just that name.
        return name;
    }
}
