/*
 * Read-only view of a flow's UI configuration for the current request: callers look up a step's
 * custom UI by step ID and action, and read the flow-wide display, maintenance message and
 * cancellation settings.
 */
package com.taldezo.iam.flow.ui.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.MaintenanceMessageUiSettings;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import java.util.Optional;

/**
 * UI configuration of one flow, as bound for the current request.
 */
public interface FlowUiConfig {

    FlowId getFlowId();

    /**
     * @return the customized UI of the given step and action, if one is configured
     */
    Optional<? extends StepUiConfig> getUiConfigMatching(StepId stepId, StepAction stepAction);

    boolean isShowGotoButtons();

    Optional<MaintenanceMessageUiSettings> getMaintenanceMessageUiSettings();

    /**
     * Empty when no cancellation target is configured.
     */
    Optional<FlowRedirectTargetConfig> getCancellationTarget();

    boolean showCancelButtonOnFirstInteractiveStep();
}
