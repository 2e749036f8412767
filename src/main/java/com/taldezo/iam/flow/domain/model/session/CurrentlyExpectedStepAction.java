package com.taldezo.iam.flow.domain.model.session;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;

import java.util.Optional;

/**
 * Data object which tells which action is currently expected, e.g. by the UI.
 *
 * @param stepAction The currently expected action
 */
public record CurrentlyExpectedStepAction(Optional<StepAction> stepAction) {
}
