/*
 * Record StepError that carries any error code name; toString yields only that name.
 */
package com.taldezo.iam.flow.api.domain.model.step;

public record SimpleStepError(String name) implements StepError {

    @Override
    public String toString() {
        return name();
    }
}
