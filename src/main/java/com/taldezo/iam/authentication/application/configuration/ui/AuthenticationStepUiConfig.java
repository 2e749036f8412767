package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.flow.ui.application.configuration.StepUiConfig;

/**
 * Marker interface for configurations, which represent values that should be treated as UI configuration for custom
 * flow steps.
 */
public interface AuthenticationStepUiConfig extends StepUiConfig {
}
