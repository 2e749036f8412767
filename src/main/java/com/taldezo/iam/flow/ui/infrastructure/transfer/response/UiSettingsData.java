package com.taldezo.iam.flow.ui.infrastructure.transfer.response;

/**
 * REST response data of UI settings.
 */
public interface UiSettingsData {
}
