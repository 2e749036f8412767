/*
 * Both methods receive the same pair of step config and required action. One implementation can
 * therefore map each combination to a page and, if needed, to settings for that page.
 */
package com.taldezo.iam.flow.ui.api.domain.service;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;

import java.util.Map;

/**
 * UI creator for steps that an extension adds. An implementation lives in the package of an
 * application extension and names the screens it serves with {@code @DefaultUiCreator}; it is
 * created through dependency injection.
 */
public interface CustomStepUiCreator {

    /**
     * @return the page id that the UI shows for the given step and the action it requires
     */
    String pageId(FlowStepConfig stepConfig, StepAction action);

    /**
     * @return the page settings passed to the UI page; none by default
     */
    default Map<String, Object> pageSettings(FlowStepConfig stepConfig, StepAction action) {
        // Map.of() is immutable, so callers cannot add to this default; an implementation that
        // needs settings overrides this method.
        return Map.of();
    }
}
