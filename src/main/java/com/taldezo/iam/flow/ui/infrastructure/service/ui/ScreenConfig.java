/*
 * Keys the default UI tables: a step config class with an optional action name, compared by value
 * as a record. Because the action is stored by name, actions from different enums with equal names
 * match the same screen.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;

/**
 * One screen of a step: the step config type and, if the screen is only for one action of the step,
 * the name of that action. Actions compare by name, as they come from different enums.
 */
public record ScreenConfig(Class<? extends FlowStepConfig> stepConfigClass, Optional<String> stepActionName) {

    public static ScreenConfig screenConfigOf(Class<? extends FlowStepConfig> stepConfigClass) {
        return new ScreenConfig(stepConfigClass, Optional.empty());
    }

    public static ScreenConfig screenConfigOf(Class<? extends FlowStepConfig> stepConfigClass, StepAction stepAction) {
        return new ScreenConfig(stepConfigClass, Optional.of(stepAction.name()));
    }

    /**
     * Finds the entry for the step config and action. The screen of the exact action wins over the
     * screen for all actions; the config's own class wins over its superclasses.
     */
    static <V> Optional<V> lookup(Map<ScreenConfig, V> screens, FlowStepConfig stepConfig, @Nullable StepAction action) {
        // Walks from the runtime class up the superclass chain and returns the first key present.
        // For example, for B extends A it tries (B, action), then (B), then (A, action), then (A).
        for (Class<?> type = stepConfig.getClass(); type != null; type = type.getSuperclass()) {
            // Stops at the first superclass that is not a FlowStepConfig, such as Object;
            // interfaces are never tried.
            if (!FlowStepConfig.class.isAssignableFrom(type)) {
                break;
            }
            @SuppressWarnings("unchecked")
            Class<? extends FlowStepConfig> stepType = (Class<? extends FlowStepConfig>) type;
            // A null action skips the action-specific keys, so only all-action screens can match.
            if (action != null && screens.containsKey(screenConfigOf(stepType, action))) {
                return Optional.of(screens.get(screenConfigOf(stepType, action)));
            }
            if (screens.containsKey(screenConfigOf(stepType))) {
                return Optional.of(screens.get(screenConfigOf(stepType)));
            }
        }
        return Optional.empty();
    }
}
