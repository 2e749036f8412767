/*
 * Record StepAction that carries any action name; toString yields only that name.
 */
package com.taldezo.iam.flow.api.domain.model.step;

public record SimpleStepAction(String name) implements StepAction {

    @Override
    public String toString() {
        return name();
    }
}
