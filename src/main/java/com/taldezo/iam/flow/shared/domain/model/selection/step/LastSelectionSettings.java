/*
 * Pairs the repository for last selections with the step id they are stored under.
 * SelectionStepImpl treats a missing instance as last-selection tracking being off.
 */
package com.taldezo.iam.flow.shared.domain.model.selection.step;

import com.taldezo.iam.flow.api.domain.model.step.StepId;

import lombok.Getter;

@Getter
public class LastSelectionSettings {

    private final LastSelectionRepository lastSelectionRepository;
    private final StepId stepId;

    public LastSelectionSettings(final LastSelectionRepository lastSelectionRepository, final StepId stepId) {
        this.lastSelectionRepository = lastSelectionRepository;
        this.stepId = stepId;
    }
}
