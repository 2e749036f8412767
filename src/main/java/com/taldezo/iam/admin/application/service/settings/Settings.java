package com.taldezo.iam.admin.application.service.settings;

/**
 * Marker interface for settings.
 */
public interface Settings {
}
