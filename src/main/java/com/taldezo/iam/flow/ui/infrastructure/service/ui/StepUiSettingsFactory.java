/*
 * Resolves a step's default UI from a table of creator functions keyed by screen, using
 * ScreenConfig.lookup. It applies the found function to the step config and the session UI
 * attributes.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Builds step UI settings from a table of default UIs.
 */
public final class StepUiSettingsFactory {

    private StepUiSettingsFactory() {
    }

    /**
     * @throws FailureException if the table has no screen for the step config and action
     */
    public static StepUiSettings createStepUiSettings(
            FlowStepConfig stepConfig,
            GlobalUiAttributes globalUiAttributes,
            StepAction action,
            Map<ScreenConfig, BiFunction<FlowStepConfig, GlobalUiAttributes, StepUiSettings>> defaultUis) {
        // The action only selects the screen and is not passed to the creator. A null action
        // matches only all-action screens and appears as null in the error message.
        return ScreenConfig.lookup(defaultUis, stepConfig, action)
                .map(creator -> creator.apply(stepConfig, globalUiAttributes))
                .orElseThrow(() -> new FailureException("No default UI for step " + stepConfig.getClass().getName()
                        + " and action " + (action == null ? null : action.name())));
    }
}
