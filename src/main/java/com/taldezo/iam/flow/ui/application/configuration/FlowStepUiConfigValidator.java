/*
 * Subclasses supply the step UI list, the exception factory and the set of step config types that
 * have default UIs. The base class offers the checks that combine these with the flow's steps,
 * which are found through FlowStepIdConfigValidators. Each check walks its list and throws on the
 * first offending entry, so a configuration with several errors reports them one at a time. Step
 * IDs, types and goto targets are read per call with the stored environment and context, and UIs
 * are matched to steps by equal step ID.
 */
package com.taldezo.iam.flow.ui.application.configuration;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepPluginConfiguration;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Base of the validators that check the customized step UIs of a flow UI against the steps of the
 * flow.
 */
public abstract class FlowStepUiConfigValidator {

  /**
   * Used to read effective property values in every check, and offered to subclasses through the
   * getters.
   */
  private final ConfigurationEnvironment env;
  private final ConfigurationContext context;

  protected FlowStepUiConfigValidator(ConfigurationEnvironment env, ConfigurationContext context) {
    this.env = env;
    this.context = context;
  }

  protected ConfigurationEnvironment getEnv() {
    return env;
  }

  protected ConfigurationContext getContext() {
    return context;
  }

  /**
   * @return the customized step UIs of the validated flow UI
   */
  protected abstract List<StepUiPluginConfiguration> getAllStepUiConfigs() throws PropertyTypeMismatchException;

  /**
   * @return the exception reported for a step UI error, attached to the property of the flow UI
   */
  protected abstract PropertyConstraintViolationException newStepUiConfigException(String message);

  /**
   * @return the step config types for which a default UI exists
   */
  protected abstract Set<Class<? extends FlowStepConfig>> defaultUiCapableStepConfigTypes();

  protected List<FlowStepPluginConfiguration> findAllFlowSteps(PluginConfiguration flowConfig) {
    return FlowStepIdConfigValidators.findAllFlowSteps(flowConfig, env, context);
  }

  /**
   * Without customized step UIs, every interactive step must have a default UI.
   */
  protected void verifyOnlyProductSteps(List<FlowStepPluginConfiguration> stepsInFlow) throws ConfigurationException {
    for (FlowStepPluginConfiguration step : stepsInFlow) {
      // Non-interactive steps never fail this check. The message uses the plugin display name,
      // falling back to the class name.
      if (step.isInteractiveStep() && !hasDefaultUi(step)) {
        throw newStepUiConfigException("The flow contains the step "
          + quote(step.getPluginDisplayName().orElse(step.getPluginClassName()))
          + ", which has no default user interface. Configure a customized step UI for it.");
      }
    }
  }

  /**
   * Each customized step UI must refer to a step ID of the flow.
   */
  protected void verifyUsingFlowStepsFromReferencedFlow(List<StepUiPluginConfiguration> stepUiConfigs,
                                                        List<FlowStepPluginConfiguration> stepsInFlow) throws ConfigurationException {
    for (StepUiPluginConfiguration stepUi : stepUiConfigs) {
      // A UI without a step ID passes here; only a present ID that matches no step fails.
      Optional<String> stepId = stepUi.getStepId(env, context);
      if (stepId.isPresent() && findStep(stepId.get(), stepsInFlow).isEmpty()) {
        throw newStepUiConfigException("Step ID " + quote(stepId.get()) + " of a customized step UI does not exist in the flow.");
      }
    }
  }

  /**
   * The step a customized step UI refers to must have a type the UI is declared for. Custom step
   * UIs may only be used for interactive steps.
   */
  protected void verifyReferencedStepsHaveValidType(List<StepUiPluginConfiguration> stepUiConfigs,
                                                    List<FlowStepPluginConfiguration> stepsInFlow) throws ConfigurationException {
    for (StepUiPluginConfiguration stepUi : stepUiConfigs) {
      Optional<String> stepId = stepUi.getStepId(env, context);
      // A missing or unknown step ID is skipped, because verifyUsingFlowStepsFromReferencedFlow
      // reports unknown IDs.
      Optional<FlowStepPluginConfiguration> step = stepId.isPresent() ? findStep(stepId.get(), stepsInFlow) : Optional.empty();
      if (step.isEmpty()) {
        continue;
      }
      Class<? extends FlowStepConfig> stepType = step.get().getConfigType();
      // Assignability accepts a UI declared for a supertype: a UI that lists FlowStepConfig itself
      // would accept every step type.
      boolean supported = stepUi.getSupportedStepConfigTypes().stream().anyMatch(type -> type.isAssignableFrom(stepType));
      // Example: a step whose type is supported still fails when the UI is a custom one and the
      // step is not interactive. A non-custom UI for a non-interactive step of a supported type
      // passes.
      if (!supported || (stepUi.isCustomStepUi() && !step.get().isInteractiveStep())) {
        throw newStepUiConfigException("The step with ID " + quote(stepId.get()) + " cannot be used with the user interface "
          + quote(stepUi.getPluginDisplayName().orElse(stepUi.getPluginClassName())) + ".");
      }
    }
  }

  /**
   * Goto buttons are labelled by the IDs of their steps, so with goto buttons shown each interactive
   * step with goto targets needs a step ID.
   */
  protected void verifyInteractiveStepsWithGotoTargetsHaveStepIdWhenShowGotoButtons(PluginConfiguration flowUiConfig,
                                                                                   List<FlowStepPluginConfiguration> stepsInFlow)
    throws ConfigurationException {
    // Null when unset, which is treated like false, so the check runs only for an explicit true.
    Boolean showGotoButtons = BooleanPropertyValueReader.effectiveBooleanPropertyValue(flowUiConfig, "showGotoButtons", env, context);
    if (!Boolean.TRUE.equals(showGotoButtons)) {
      return;
    }
    for (FlowStepPluginConfiguration step : stepsInFlow) {
      // All three conditions must hold to fail. A non-interactive step, a step without goto
      // targets, or a step with an ID passes.
      if (step.isInteractiveStep() && !step.getInteractiveGotoTargets(env, context).isEmpty()
        && step.getStepId(env, context).isEmpty()) {
        // Unlike the other checks, this one builds its exception directly on showGotoButtons
        // instead of using newStepUiConfigException. It names the step by display name, or just
        // "step".
        throw new PropertyConstraintViolationException("showGotoButtons", flowUiConfig, env, context, "At least one "
          + step.getPluginDisplayName().orElse("step")
          + " with goto targets does not have a step ID configured, which is required to show goto buttons.");
      }
    }
  }

  private boolean hasDefaultUi(FlowStepPluginConfiguration step) throws ConfigurationException {
    Class<? extends FlowStepConfig> stepType = step.getConfigType();
    // Uses the same supertype rule as the UI type check: a default UI for a base config type
    // covers all of its subtypes.
    return defaultUiCapableStepConfigTypes().stream().anyMatch(type -> type.isAssignableFrom(stepType));
  }

  private Optional<FlowStepPluginConfiguration> findStep(String stepId, List<FlowStepPluginConfiguration> stepsInFlow)
    throws PropertyTypeMismatchException {
    for (FlowStepPluginConfiguration step : stepsInFlow) {
      // Returns the first step with that ID, so if two steps share an ID the later ones are never
      // matched. A step without an ID never matches.
      if (step.getStepId(env, context).filter(stepId::equals).isPresent()) {
        return Optional.of(step);
      }
    }
    return Optional.empty();
  }
}
