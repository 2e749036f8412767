/*
 * Page settings that carry a list of UI elements and an optional initial REST invocation on top of
 * the common step settings. UiMetadata reads both getters and adds their values to the response.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings.configurable;

import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;

import jakarta.annotation.Nullable;

import lombok.Builder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Settings of a page that the UI builds from UI elements, optionally issuing a REST call when it is
 * shown.
 */
public class ConfigurableStepUiSettings extends StepUiSettings {

    /**
     * Never null, because the constructor replaces a null argument with an empty list.
     */
    private final List<Object> uiElements;
    @Nullable
    private final Object initialRestInvocation;

    /**
     * The builder has exactly these six parameters; the four common ones are passed on to
     * StepUiSettings.
     */
    @Builder
    public ConfigurableStepUiSettings(String pageId, @Nullable StepId stepId, @Nullable Optional<String> uiTenantId,
                                      @Nullable Map<String, Object> pageSettings, @Nullable List<?> uiElements,
                                      @Nullable Object initialRestInvocation) {
        super(pageId, stepId, uiTenantId, pageSettings);
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // show here; a null element throws NullPointerException.
        this.uiElements = uiElements == null ? List.of() : List.copyOf(uiElements);
        this.initialRestInvocation = initialRestInvocation;
    }

    public List<Object> getUiElements() {
        return uiElements;
    }

    public Optional<Object> getInitialRestInvocation() {
        // Wrapped on each call, since the field itself may be null.
        return Optional.ofNullable(initialRestInvocation);
    }
}
