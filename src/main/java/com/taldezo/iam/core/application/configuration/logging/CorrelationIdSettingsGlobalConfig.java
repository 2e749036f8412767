package com.taldezo.iam.core.application.configuration.logging;

/**
 * Marker interface for the global correlation ID settings configuration.
 */
public interface CorrelationIdSettingsGlobalConfig {
}
