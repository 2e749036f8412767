package com.taldezo.iam.flow.api.application.configuration.flowprocessor;

/**
 * Marker interface for the configuration of flow processors.
 */
public interface FlowProcessorConfig {
}
