package com.taldezo.iam.flow.application.configuration.validation;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;
import static com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils.collectPluginConfigurationsFromSubTree;
import static com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils.pluginsOfClass;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InternalGotoTargetConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks step IDs and the targets that refer to them, over the steps of one flow or of several
 * flows validated together.
 */
public final class FlowStepIdConfigValidators {

  private final ConfigurationEnvironment env;
  private final ConfigurationContext context;
  /**
   * In case of a multi-flow config, these are the flow step configs of only of the flows that are validated in conjunction
   */
  private final List<FlowStepPluginConfiguration> flowSteps;

  private final PluginConfiguration errorRoot;

  private final boolean validatingStandaloneSingleFlow;

  private final boolean validatingSingleFlow;

  /**
   * Checks the constraints that go beyond the validations of the configuration by the plugin config XSD, more concretely
   * <ul>
   * <li>The step IDs must be unique within the context of one flow</li>
   * <li>The target step IDs of goto targets must exist within the same flow</li>
   * <li>Multiple goto targets to the same step are not permitted</li>
   * <li>All goto target step IDs must exist in the flow</li>
   * </ul>
   */
  public FlowStepIdConfigValidators(PluginConfiguration errorRoot,
                                    ConfigurationEnvironment env,
                                    ConfigurationContext context,
                                    boolean validatingStandaloneSingleFlow,
                                    PluginConfiguration... flowConfigs) {
    this.env = env;
    this.context = context;
    this.errorRoot = errorRoot;
    // At least one config is required. A standalone single flow must have exactly one.
    if (flowConfigs.length == 0) {
      throw new FailureException("Must receive at least one flow config to validate.");
    }
    if (validatingStandaloneSingleFlow && flowConfigs.length > 1) {
      throw new FailureException("Inconsistent call of validator.");
    }
    this.validatingStandaloneSingleFlow = validatingStandaloneSingleFlow;
    // This counts the configs passed in, including nulls. Null configs add no steps but still make
    // a call with one null config count as a single flow.
    this.validatingSingleFlow = flowConfigs.length == 1;
    this.flowSteps = Arrays
      .stream(flowConfigs)
      .filter(Objects::nonNull)
      .map(flowConfig -> findAllFlowSteps(flowConfig, env, context))
      .flatMap(Collection::stream)
      .collect(Collectors.toList());
  }

  /**
   * Takes all state as given and performs none of the consistency checks of the other constructor.
   */
  @SuppressFBWarnings(justification = "generated code")
  public FlowStepIdConfigValidators(ConfigurationEnvironment env,
                                    ConfigurationContext context,
                                    List<FlowStepPluginConfiguration> flowSteps,
                                    PluginConfiguration errorRoot,
                                    boolean validatingStandaloneSingleFlow,
                                    boolean validatingSingleFlow) {
    this.env = env;
    this.context = context;
    this.flowSteps = flowSteps;
    this.errorRoot = errorRoot;
    this.validatingStandaloneSingleFlow = validatingStandaloneSingleFlow;
    this.validatingSingleFlow = validatingSingleFlow;
  }

  /**
   * Runs all validations that are performed at a flow config level.
   *
   * @see #validateInternalGotoTargetsExist
   * @see #validateOnFailureGotoTargetsExist(Set)
   * @see #validateInteractiveGotoTargets(Set)
   */
  public void validateFlowConstraints() throws ConfigurationException {
    // Uniqueness must be checked first. collectFlowStepIds keeps only the last step per ID, so
    // with duplicates the map would silently drop steps.
    validateStepIdsUniqueInFlow();
    Map<String, FlowStepPluginConfiguration> stepIds = collectFlowStepIds();
    // Goto targets are only checked when exactly one flow was passed. In a multi-flow, the steps
    // of all flows are mixed in one list, so a goto could wrongly resolve to another flow's step.
    if (validatingSingleFlow) {
      validateInteractiveGotoTargets(stepIds.keySet());
      // For multi-flows, the step ids and internal gotos must be checked individually for each flow, because the multi-flow config
      // validator does not get passed the information which step ids belong to which flow.
      validateInternalGotoTargetsExist(stepIds.keySet());
      validateOnFailureGotoTargetsExist(stepIds.keySet());
    }
    if (isMultiFlowOrStandaloneSingleFlow()) {
      // The same applies to dynamic step activations. They can only be validated if all of the steps of the MFC are passed.
      validateDynamicStepActivations(stepIds);
    }
  }

  /**
   * Single flow inside a multi-flow: false. Multi-flow: true. Standalone single flow: true.
   */
  private boolean isMultiFlowOrStandaloneSingleFlow() {
    return !validatingSingleFlow || validatingStandaloneSingleFlow;
  }

  private void validateStepIdsUniqueInFlow() throws PropertyConfigurationException {
    Set<String> seenStepIds = new HashSet<>();
    for (FlowStepPluginConfiguration step : flowSteps) {
      Optional<String> stepId = step.getStepId(env, context);
      // Steps without an ID never count as duplicates.
      boolean unique = stepId.map(seenStepIds::add).orElse(true);
      if (!unique) {
        // get() cannot fail here, because unique is false only when an ID was present.
        throw new PropertyConfigurationException(errorRoot, env, context, composeErrorMessage(stepId.get()), "steps");
      }
    }
  }

  private String composeErrorMessage(String stepId) {
    // The wording depends only on how many configs were passed.
    return "Step ID " + quote(stepId) + " is not unique in this " + (validatingSingleFlow ? "flow" : "multi-flow");
  }

  /**
   * Validates all goto targets of interactive steps in this flow:
   * <ul>
   * <li>All goto target steps of a step must exist in the flow</li>
   * <li>All goto targets must refer to different steps</li>
   * </ul>
   *
   * @param stepIds the collected step IDs of all steps in this flow
   * @see #collectFlowStepIds()
   */
  private void validateInteractiveGotoTargets(Set<String> stepIds) throws ConfigurationException {
    for (FlowStepPluginConfiguration step : flowSteps) {
      if (!step.isInteractiveStep()) {
        continue;
      }
      // The seen set is per step, so two different steps may each have a goto to the same target.
      Set<String> seenTargetStepIds = new HashSet<>();
      for (PluginConfiguration gotoTargetConfig : step.getInteractiveGotoTargets(env, context)) {
        // Existence is checked before uniqueness, so an unknown target is reported as such even if
        // it is also repeated.
        validateGotoTargetExists(gotoTargetConfig, stepIds);
        validateInteractiveTargetStepsUnique(gotoTargetConfig, seenTargetStepIds, step);
      }
    }
  }

  /**
   * @param stepIds the collected step IDs of all steps in the validated flows
   * @see #collectFlowStepIds()
   */
  private void validateDynamicStepActivations(Map<String, FlowStepPluginConfiguration> stepIds) throws ConfigurationException {
    for (FlowStepPluginConfiguration step : flowSteps) {
      if (!step.isInteractiveStep()) {
        continue;
      }
      // As with gotos, duplicates are only detected within one step's activations.
      Set<String> seenTargetStepIds = new HashSet<>();
      for (PluginConfiguration dynamicActivationConfig : step.getDynamicStepActivations(env, context)) {
        validateDynamicStepActivationTargetExists(dynamicActivationConfig, stepIds);
        validateDynamicActivationTargetsUnique(dynamicActivationConfig, seenTargetStepIds, step);
      }
    }
  }

  /**
   * Makes sure that the target step of the given interactive goto target is not yet in the given list of already seen target step
   * IDs.
   */
  private void validateInteractiveTargetStepsUnique(PluginConfiguration gotoTargetConfig,
                                                    Set<String> seen,
                                                    FlowStepPluginConfiguration stepConfig) throws PropertyConfigurationException {
    PluginConfiguration targetStepIdConfig = effectivePluginPropertyValue(gotoTargetConfig, "targetStepId", env, context);
    // stepId is null when the target has no targetStepId. HashSet accepts null, so two such
    // targets in one step count as duplicates.
    String stepId = stepId(targetStepIdConfig, env, context);
    boolean unique = seen.add(stepId);
    if (!unique) {
      throw new PropertyConfigurationException(stepConfig.getPluginConfiguration(), env, context,
                                               "Target step ID " + quote(stepId)
                                               + " is not unique. Multiple goto targets to the same step are not possible.",
                                               "interactiveGotoTargets");
    }
  }

  /**
   * Checks whether all {@code onFailureGotos} of the given flows point to steps of the same flow as their goto targets.
   */
  private void validateOnFailureGotoTargetsExist(Set<String> stepIdsInFlow) throws PropertyConfigurationException {
    for (FlowStepPluginConfiguration step : flowSteps) {
      // A mismatching property type yields an empty map, so such a step's onFailureGotos are not
      // checked.
      for (PluginConfiguration targetStepIdConfig : step.getOnFailureGotos(env, context).values()) {
        String stepId = stepId(targetStepIdConfig, env, context);
        // Blank targets (null, empty or whitespace) are accepted here. Only non-blank unknown IDs
        // fail.
        if (StringUtils.isNotBlank(stepId) && !stepIdsInFlow.contains(stepId)) {
          throw new PropertyConfigurationException(step.getPluginConfiguration(), env, context,
                                                   "Goto target step ID " + quote(stepId) + " does not exist in this flow",
                                                   "onFailureGotos");
        }
      }
    }
  }

  /**
   * Checks whether all internal goto targets of the given flows point to existing steps of the same flow.
   */
  private void validateInternalGotoTargetsExist(Set<String> stepIds) throws PropertyConfigurationException {
    for (FlowStepPluginConfiguration step : flowSteps) {
      // Goto targets are collected from the whole subtree of the step, not only from its direct
      // properties.
      List<PluginConfiguration> allInternalGotoConfigs = findAllInternalGotoConfigs(step);
      for (PluginConfiguration gotoTargetConfig : allInternalGotoConfigs) {
        validateGotoTargetExists(gotoTargetConfig, stepIds);
      }
    }
  }

  /**
   * Checks whether the target step ID references an existing step within the same flow.
   *
   * @param gotoTargetConfig the config object of the goto target
   * @param stepIds the collected step IDs of the flow
   * @see #collectFlowStepIds()
   */
  private void validateGotoTargetExists(PluginConfiguration gotoTargetConfig,
                                        Set<String> stepIds) throws PropertyConfigurationException {
    PluginConfiguration targetStepIdConfig = effectivePluginPropertyValue(gotoTargetConfig, "targetStepId", env, context);
    String stepId = stepId(targetStepIdConfig, env, context);
    // A blank target ID passes this check.
    if (StringUtils.isNotBlank(stepId) && !stepIds.contains(stepId)) {
      throw new PropertyConfigurationException(gotoTargetConfig, env, context,
                                               "No step with this ID exists in this flow",
                                               "targetStepId");
    }
  }

  private void validateDynamicStepActivationTargetExists(PluginConfiguration stepActivationConfig,
                                                         Map<String, FlowStepPluginConfiguration> steps) throws PropertyConfigurationException {
    PluginConfiguration targetStepIdConfig = effectivePluginPropertyValue(stepActivationConfig, "targetStepId", env, context);
    String stepId = stepId(targetStepIdConfig, env, context);
    if (StringUtils.isNotBlank(stepId) && !steps.containsKey(stepId)) {
      throw new PropertyConfigurationException(stepActivationConfig, env, context,
                                               "No step with this ID exists in this flow",
                                               "targetStepId");
    }
    // An unknown non-blank ID has already thrown above. A blank ID finds no step here, so the
    // activation check is skipped.
    FlowStepPluginConfiguration targetStep = steps.get(stepId);
    // The target must itself declare that it requires activation. A step whose flag has a
    // mismatching type reads as false and is rejected here.
    if (targetStep != null && !targetStep.requiresActivation(env, context)) {
      throw new PropertyConfigurationException(stepActivationConfig, env, context,
                                               "The target step does not require activation",
                                               "targetStepId");
    }
  }

  /**
   * Makes sure that the target of the given dynamic step activation is not yet in the given set of already seen targets.
   */
  private void validateDynamicActivationTargetsUnique(PluginConfiguration stepActivationConfig,
                                                      Set<String> seen,
                                                      FlowStepPluginConfiguration stepConfig) throws PropertyConfigurationException {
    PluginConfiguration targetStepIdConfig = effectivePluginPropertyValue(stepActivationConfig, "targetStepId", env, context);
    String stepId = stepId(targetStepIdConfig, env, context);
    boolean unique = seen.add(stepId);
    if (!unique) {
      throw new PropertyConfigurationException(stepConfig.getPluginConfiguration(), env, context,
                                               "Target step ID " + quote(stepId)
                                               + " is not unique. Multiple dynamic activations for the same step are not possible.",
                                               "dynamicStepActivations"
      );
    }
  }

  /**
   * @return a map of the step IDs found in this flow to their {@link FlowStepPluginConfiguration} objects
   */
  private Map<String, FlowStepPluginConfiguration> collectFlowStepIds() throws PropertyTypeMismatchException {
    // With unique IDs this map is one-to-one. Steps without an ID are left out.
    Map<String, FlowStepPluginConfiguration> ids = new HashMap<>();
    for (FlowStepPluginConfiguration step : flowSteps) {
      Optional<String> stepId = step.getStepId(env, context);
      stepId.ifPresent(id -> ids.put(id, step));
    }
    return ids;
  }

  private List<PluginConfiguration> findAllInternalGotoConfigs(FlowStepPluginConfiguration stepConfig) {
    return collectPluginConfigurationsFromSubTree(stepConfig.getPluginConfiguration(), env, context,
                                                  pluginsOfClass(InternalGotoTargetConfig.class)
    );
  }

  /**
   * Wraps every step config found anywhere under the flow config, in subtree order as returned by
   * the collector.
   */
  public static List<FlowStepPluginConfiguration> findAllFlowSteps(PluginConfiguration flowConfig,
                                                                   ConfigurationEnvironment env,
                                                                   ConfigurationContext context) {
    return collectPluginConfigurationsFromSubTree(flowConfig, env, context,
                                                  pluginsOfClass(AbstractFlowStepConfig.class)
    )
      .stream()
      .map(FlowStepPluginConfiguration::wrapFlowStepPluginConfiguration)
      .collect(Collectors.toList());
  }

  @Nullable
  private static String stepId(@Nullable PluginConfiguration stepIdConfig,
                               ConfigurationEnvironment env,
                               ConfigurationContext context) throws PropertyTypeMismatchException {
    // Returns null when no ID config is present, so callers must tolerate null.
    return stepIdConfig != null
           ? effectiveStringConfigValue(stepIdConfig, "id", env, context)
           : null;
  }

  public static Optional<String> extractFlowIdFromIdConfig(@Nullable PluginConfiguration idConfig,
                                                           ConfigurationEnvironment environment,
                                                           ConfigurationContext context) throws PropertyTypeMismatchException {
    // The flow ID is the flowId string of the nested ID config. Empty when the ID config is
    // missing or gives no value.
    return Optional.ofNullable(idConfig != null
                               ? effectiveStringConfigValue(idConfig, "flowId", environment, context)
                               : null);
  }

  public static Optional<String> extractFlowId(PluginConfiguration flowConfig,
                                               String propertyName,
                                               ConfigurationEnvironment environment,
                                               ConfigurationContext context) throws PropertyTypeMismatchException {
    PluginConfiguration idConfig = effectivePluginPropertyValue(flowConfig, propertyName, environment, context);
    return extractFlowIdFromIdConfig(idConfig, environment, context);
  }

}
