package com.taldezo.iam.flow.ui.infrastructure.settings;

/**
 * Settings that the UI reads to render its pages; mapped to a {@code UiSettingsData} for the REST
 * response.
 */
public interface UiSettings {
}
