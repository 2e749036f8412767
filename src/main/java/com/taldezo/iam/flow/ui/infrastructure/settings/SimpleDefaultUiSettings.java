/*
 * Concrete step UI settings with no fields of their own; the Lombok builder forwards to the
 * StepUiSettings constructor, which replaces null tenant and page settings. The static helpers
 * turn a known UI path into a creator function of the shape that StepUiSettingsFactory tables
 * hold. That function takes the step id from the config and the tenant from the session attributes
 * each time it is applied.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.ui.api.domain.model.step.KnownStepUiPath;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;

import jakarta.annotation.Nullable;

import lombok.Builder;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Settings of a page of the Loginapp UI, identified by its page id.
 */
public class SimpleDefaultUiSettings extends StepUiSettings {

    @Builder
    public SimpleDefaultUiSettings(String pageId, @Nullable StepId stepId, @Nullable Optional<String> uiTenantId,
                                   @Nullable Map<String, Object> pageSettings) {
        super(pageId, stepId, uiTenantId, pageSettings);
    }

    /**
     * @return a default UI creator showing the given page for the step
     */
    public static BiFunction<FlowStepConfig, GlobalUiAttributes, StepUiSettings> defaultFlowUiWithPath(KnownStepUiPath path) {
        // Same as the two-argument variant with no page settings; the settings still end up with
        // an empty mutable map.
        return defaultFlowUiWithPath(path, stepConfig -> Map.of());
    }

    /**
     * @return a default UI creator showing the given page for the step, with the page settings
     * derived from the step config
     */
    public static BiFunction<FlowStepConfig, GlobalUiAttributes, StepUiSettings> defaultFlowUiWithPath(
            KnownStepUiPath path, Function<FlowStepConfig, Map<String, Object>> pageSettings) {
        // Each application of the returned function computes page settings and tenant anew. A step
        // without a step id gives settings with no step id.
        return (stepConfig, globalUiAttributes) -> SimpleDefaultUiSettings.builder()
                .pageId(path.getPath())
                .stepId(stepConfig.getStepId().orElse(null))
                .uiTenantId(globalUiAttributes.uiTenantId())
                .pageSettings(pageSettings.apply(stepConfig))
                .build();
    }
}
