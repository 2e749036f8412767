/*
 * Contract every step UI config fulfils so a flow UI can find the UI of a step: a step ID, plus an
 * optional action that narrows the match.
 */
package com.taldezo.iam.flow.ui.application.configuration;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import java.util.Optional;

/**
 * UI configuration of one flow step. Unless the config is a configurable or custom JavaScript UI,
 * its logic is a {@code StepUiService}.
 */
public interface StepUiConfig {

    /**
     * @return the ID of the step this UI refers to
     */
    StepId getStepId();

    /**
     * @return the step action this UI is restricted to; empty if it applies to every action of the
     * step
     */
    default Optional<StepAction> getRequiredStepAction() {
        // Implementations that don't override this match every action of their step.
        return Optional.empty();
    }
}
