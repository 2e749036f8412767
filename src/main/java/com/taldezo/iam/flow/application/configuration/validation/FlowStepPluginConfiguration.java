package com.taldezo.iam.flow.application.configuration.validation;

import static com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader.effectiveBooleanPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginMapPropertyValueReader.effectivePluginMapPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.application.configuration.PluginConfigurationWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Wrapper for a flow step config that provides convenience methods for the
 * {@link FlowStepIdConfigValidators#validateFlowConstraints()} algorithm.
 */
public final class FlowStepPluginConfiguration extends PluginConfigurationWrapper<FlowStepConfig> {

  private FlowStepPluginConfiguration(PluginConfiguration flowStepConfig) {
    super(flowStepConfig);
  }

  /**
   * Performs no check that the config really is a flow step.
   */
  public static FlowStepPluginConfiguration wrapFlowStepPluginConfiguration(PluginConfiguration flowStepConfig) {
    return new FlowStepPluginConfiguration(flowStepConfig);
  }

  /**
   * @return the value of the step ID property; an empty {@link Optional} if there is no {@code stepId} property
   */
  public Optional<String> getStepId(ConfigurationEnvironment environment, ConfigurationContext context) throws
    PropertyTypeMismatchException {
    // The ID is nested in two levels: the stepId property holds a plugin whose id string is the
    // step ID. The result is empty when either level is unset.
    PluginConfiguration stepIdConfig = effectivePluginPropertyValue(getPluginConfiguration(), "stepId", environment, context);
    if (stepIdConfig == null) {
      return Optional.empty();
    }
    String stepId = effectiveStringConfigValue(stepIdConfig, "id", environment, context);
    return Optional.ofNullable(stepId);
  }

  /**
   * @return {@code true} if and only if this step is an interactive step.
   */
  public boolean isInteractiveStep() throws ConfigurationException {
    // Only interactive steps carry goto targets and dynamic step activations. The validators skip
    // every other step for those checks.
    return getPluginConfiguration().isOfPluginClass(AbstractInteractiveFlowStepConfig.class);
  }

  /**
   * @return the list of goto target configs
   */
  public List<PluginConfiguration> getInteractiveGotoTargets(ConfigurationEnvironment environment,
                                                             ConfigurationContext context)
    throws PropertyTypeMismatchException {
    // Unlike getOnFailureGotos, a type mismatch here propagates to the caller.
    return effectivePluginListPropertyValue(getPluginConfiguration(), "interactiveGotoTargets", environment, context);
  }

  /**
   * @return the map of goto configs; an empty map if the property has a mismatching type
   */
  public Map<String, PluginConfiguration> getOnFailureGotos(ConfigurationEnvironment environment, ConfigurationContext context) {
    // A type mismatch is swallowed, so such a step looks as if it had no onFailureGotos and passes
    // the target checks.
    try {
      return effectivePluginMapPropertyValue(getPluginConfiguration(), "onFailureGotos", environment, context);
    } catch (PropertyTypeMismatchException e) {
      return Collections.emptyMap();
    }
  }

  /**
   * @return the list of dynamic step activation configs
   */
  public List<PluginConfiguration> getDynamicStepActivations(ConfigurationEnvironment environment,
                                                             ConfigurationContext context)
    throws PropertyTypeMismatchException {
    // A type mismatch propagates, as for interactive goto targets.
    return effectivePluginListPropertyValue(getPluginConfiguration(), "dynamicStepActivations", environment, context);
  }

  /**
   * @return {@code true} if and only if this step requires activation.
   */
  public boolean requiresActivation(ConfigurationEnvironment environment, ConfigurationContext context) throws
    PropertyConstraintViolationException {
    // A type mismatch is treated as not requiring activation. Any dynamic activation targeting
    // such a step then fails validation.
    try {
      return effectiveBooleanPropertyValue(getPluginConfiguration(), "requiresActivation", environment, context);
    } catch (PropertyTypeMismatchException e) {
      return false;
    }
  }

}
