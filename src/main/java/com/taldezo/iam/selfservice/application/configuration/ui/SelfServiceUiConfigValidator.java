/*
 * Validates one protected self-service UI configuration against its flow configuration by reusing
 * the step-UI checks of FlowStepUiConfigValidator. No step has its own UI here, so the hooks
 * return no step UI configurations and name the self-service step type as the type shown with a
 * default UI. Only the Goto-button check is run.
 */
package com.taldezo.iam.selfservice.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.ui.application.configuration.FlowStepUiConfigValidator;
import com.taldezo.iam.flow.ui.application.configuration.StepUiPluginConfiguration;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;

import java.util.List;
import java.util.Set;

/**
 * Specific {@link SelfServiceUiConfig} validator. The UI has no customized step UIs, so only the Goto
 * buttons are checked against the steps of the referenced flow.
 */
public final class SelfServiceUiConfigValidator extends FlowStepUiConfigValidator {

   private final PluginConfiguration uiConfig;

   private final PluginConfiguration flowConfig;

   /**
    * Only stores its arguments; nothing is checked until validate() runs.
    */
   public SelfServiceUiConfigValidator(PluginConfiguration uiConfig, PluginConfiguration flowConfig,
         ConfigurationEnvironment environment, ConfigurationContext context) {
      super(environment, context);
      this.uiConfig = uiConfig;
      this.flowConfig = flowConfig;
   }

   public void validate() throws ConfigurationException {
      // Collects all steps of the flow configuration and passes them, with the UI configuration,
      // to the inherited Goto check.
      verifyInteractiveStepsWithGotoTargetsHaveStepIdWhenShowGotoButtons(this.uiConfig, findAllFlowSteps(this.flowConfig));
   }

   @Override
   protected List<StepUiPluginConfiguration> getAllStepUiConfigs() {
      return List.of();
   }

   @Override
   protected PropertyConstraintViolationException newStepUiConfigException(String message) {
      // Errors are attached to the flowId property of the UI configuration, whichever check raised
      // them.
      return new PropertyConstraintViolationException("flowId", this.uiConfig, getEnv(), getContext(), message);
   }

   /**
    * Every step of a protected self-service flow is shown with its default UI.
    */
   @Override
   protected Set<Class<? extends FlowStepConfig>> defaultUiCapableStepConfigTypes() {
      // A one-element immutable set; Set.of rejects duplicates and nulls, so any types added to it
      // must be distinct and non-null.
      return Set.of(StepConfigForSelfServiceFlows.class);
   }
}
