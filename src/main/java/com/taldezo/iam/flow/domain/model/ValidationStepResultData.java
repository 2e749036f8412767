/*
 * Carries a non-null validation result as step result data. It mapifies and demapifies the result
 * entirely through ValidationResultMapifier and adds no keys of its own.
 */
package com.taldezo.iam.flow.domain.model;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.domain.model.mapification.ValidationResultMapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import lombok.NonNull;

public record ValidationStepResultData(@NonNull ValidationResult result) implements StepResultData {

    public MapifiedValues mapify() {
        return
            ValidationResultMapifier.mapifyValidationResult(result);
    }

    public static ValidationStepResultData demapify(MapifiedValues values) {
        return new ValidationStepResultData(
            ValidationResultMapifier.demapifyValidationResult(values)
        );
    }
}
