/*
 * Implemented by the plugin logic of a customized step UI config; CommonUiService passes it the
 * action that the step currently expects.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;

/**
 * Logic of a customized step UI config: builds the UI settings of the step.
 */
public interface StepUiService {

    StepUiSettings toSettings(StepAction currentStepAction);
}
