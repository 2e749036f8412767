/*
 * Builds default settings for a step config and action. Instances come from the injector and are
 * chosen by the screens that their annotation's definition lists.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;

/**
 * Creates the default UI settings of steps. Implementations are found by package scan and carry
 * {@code @DefaultUiCreator}, which names the screens they serve.
 */
public interface StepUiSettingsCreator {

    StepUiSettings createUiSettings(FlowStepConfig stepConfig, StepAction action);
}
