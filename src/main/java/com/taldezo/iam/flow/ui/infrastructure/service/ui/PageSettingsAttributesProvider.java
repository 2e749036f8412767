/*
 * Supplies extra page settings entries for a step, computed from its step config and, if one
 * exists, its customized UI config.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.ui.application.configuration.StepUiConfig;

import java.util.Map;
import java.util.Optional;

/**
 * Adds attributes to the page settings of the current step's UI.
 */
public interface PageSettingsAttributesProvider {

    Map<String, Object> getPageSettingsAttributes(FlowStepConfig stepConfig, Optional<StepUiConfig> stepUiConfig);
}
