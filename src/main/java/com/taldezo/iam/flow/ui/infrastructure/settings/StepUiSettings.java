/*
 * Abstract base of step UI settings. It holds a page id, an optional step id, an optional UI
 * tenant id, and a page settings map that CommonUiService extends after construction.
 */
package com.taldezo.iam.flow.ui.infrastructure.settings;

import com.taldezo.iam.flow.api.domain.model.step.StepId;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * UI settings of the current step: the page to show and its settings. The page settings are
 * mutable, so attributes can be added after the settings were built.
 */
public abstract class StepUiSettings implements UiSettings {

    private final String pageId;
    @Nullable
    private final StepId stepId;
    private final Optional<String> uiTenantId;
    private final Map<String, Object> pageSettings;

    protected StepUiSettings(String pageId, @Nullable StepId stepId, @Nullable Optional<String> uiTenantId,
                             @Nullable Map<String, Object> pageSettings) {
        this.pageId = pageId;
        this.stepId = stepId;
        // A null Optional becomes empty, so getUiTenantId never returns null.
        this.uiTenantId = uiTenantId == null ? Optional.empty() : uiTenantId;
        // Always a fresh HashMap copy. Callers may add entries even after passing an immutable map
        // such as Map.of(), and later changes to the passed map do not show here.
        this.pageSettings = pageSettings == null ? new HashMap<>() : new HashMap<>(pageSettings);
    }

    public String getPageId() {
        return pageId;
    }

    public Optional<StepId> getStepId() {
        return Optional.ofNullable(stepId);
    }

    public Optional<String> getUiTenantId() {
        return uiTenantId;
    }

    /**
     * Returns the live map, not a copy, so entries put through it change these settings.
     */
    public Map<String, Object> getPageSettings() {
        return pageSettings;
    }
}
