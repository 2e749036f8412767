package com.taldezo.iam.core.application.configuration.device;

/**
 * Marker interface for specific implementations to
 * contain global settings for all {@code DeviceUsageRepository}.
 */
public interface DeviceUsageRepositoryGlobalSettings {
}
