/*
 * Builds the "ui" entry of a flow response's metadata from the flow's ID and type and the settings
 * of the step to show next. metadata() fills one inner map and wraps it under UI_KEY; settings of
 * type ConfigurableStepUiSettings add their UI elements and initial REST invocation.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings;

import com.taldezo.iam.flow.ui.infrastructure.settings.configurable.ConfigurableStepUiSettings;

import lombok.Builder;
import lombok.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * The UI part of the metadata of a flow response: which flow, and which page with which settings
 * the UI shows next.
 */
@Builder
public class UiMetadata {

    private static final String UI_KEY = "ui";

    @NonNull
    private final StepUiSettings stepUiSettings;
    @NonNull
    private final String flowId;
    @NonNull
    private final String flowType;

    public Map<String, Object> metadata() {
        Map<String, Object> ui = new HashMap<>();
        ui.put("flowId", flowId);
        ui.put("flowType", flowType);
        ui.put("pageId", stepUiSettings.getPageId());
        // An absent step ID or UI tenant ID leaves the key out of the map instead of mapping it to
        // null.
        stepUiSettings.getStepId().ifPresent(stepId -> ui.put("stepId", stepId.getStepId()));
        stepUiSettings.getUiTenantId().ifPresent(tenantId -> ui.put("uiTenantId", tenantId));
        ui.put("pageSettings", stepUiSettings.getPageSettings());
        if (stepUiSettings instanceof ConfigurableStepUiSettings configurable) {
            ui.put("uiElements", configurable.getUiElements());
            configurable.getInitialRestInvocation().ifPresent(invocation -> ui.put("initialRestInvocation", invocation));
        }
        // Map.of makes the outer map immutable; the inner HashMap stays mutable.
        return Map.of(UI_KEY, ui);
    }
}
