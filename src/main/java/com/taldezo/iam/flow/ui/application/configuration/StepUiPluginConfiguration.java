/*
 * Wraps a raw step UI plugin configuration for validators: they read the referenced step ID for an
 * environment and context, ask whether the config is one of a caller-given list of custom UI
 * types, and list the step config types its class declares support for. The custom type list is
 * fixed when wrapping and compared by class name.
 */
package com.taldezo.iam.flow.ui.application.configuration;

import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForStep;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.application.configuration.PluginConfigurationWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Wrapper for a step UI config that provides convenience methods for the step UI validators.
 */
public final class StepUiPluginConfiguration extends PluginConfigurationWrapper<StepUiConfig> {

  /**
   * The config types that count as custom step UIs (configuration-based or custom JavaScript).
   */
  private final List<Class<?>> customStepUiConfigTypes;

  /**
   * Private, so wrapStepUiPluginConfiguration is the only way in; the list is kept as given, not
   * copied.
   */
  private StepUiPluginConfiguration(PluginConfiguration stepUiConfig, List<Class<?>> customStepUiConfigTypes) {
    super(stepUiConfig);
    this.customStepUiConfigTypes = customStepUiConfigTypes;
  }

  /**
   * Performs no check that the config really is a step UI.
   */
  public static StepUiPluginConfiguration wrapStepUiPluginConfiguration(PluginConfiguration stepUiConfig,
                                                                        List<Class<?>> customStepUiConfigTypes) {
    return new StepUiPluginConfiguration(stepUiConfig, customStepUiConfigTypes);
  }

  /**
   * @return the ID of the referenced step; empty if none is configured
   */
  public Optional<String> getStepId(ConfigurationEnvironment environment, ConfigurationContext context)
    throws PropertyTypeMismatchException {
    // The step ID is a nested plugin config whose string property id holds the value; a missing
    // nested config gives empty here.
    Optional<PluginConfiguration> stepIdConfig = getEffectivePluginPropertyValue("stepId", environment, context);
    if (stepIdConfig.isEmpty()) {
      return Optional.empty();
    }
    // A nested config with a null id also gives empty.
    return Optional.ofNullable(effectiveStringConfigValue(stepIdConfig.get(), "id", environment, context));
  }

  /**
   * @return whether this is one of the custom step UI types given when wrapping
   */
  public boolean isCustomStepUi() {
    // Exact match of fully qualified names: a subclass of a listed type counts only if it is
    // listed itself. An empty list always gives false.
    return customStepUiConfigTypes.stream().anyMatch(type -> type.getName().equals(getPluginClassName()));
  }

  /**
   * @return the step config types declared with {@link UiForStep} on the step UI config class
   */
  public List<Class<? extends FlowStepConfig>> getSupportedStepConfigTypes() throws ConfigurationException {
    // getAnnotationsByType returns every UiForStep on the config class, each contributing its
    // value; with none the list is empty, and Stream.toList makes it unmodifiable.
    return Arrays.stream(getConfigType().getAnnotationsByType(UiForStep.class))
      .<Class<? extends FlowStepConfig>>map(UiForStep::value)
      .toList();
  }
}
