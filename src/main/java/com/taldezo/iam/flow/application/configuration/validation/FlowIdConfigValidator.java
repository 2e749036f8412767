/*
 * Checks that no two configured flows share a flow ID and throws on the first repeat. The flows
 * come from a list property, plus an optional default-flow property whose value is checked after
 * the list. Both public methods run the same check and differ only in the word used in the error
 * message. Each flow's ID is read through FlowStepIdConfigValidators.extractFlowId.
 */
package com.taldezo.iam.flow.application.configuration.validation;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators.extractFlowId;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class FlowIdConfigValidator {

  private final PluginConfiguration pc;
  private final ConfigurationEnvironment env;
  private final ConfigurationContext context;
  private final String flowsPropertyName;
  /**
   * Empty when the five-argument constructor is used, and then no default flow takes part in the
   * check.
   */
  private final Optional<String> defaultFlowPropertyName;
  private final String flowIdProperty;

  public FlowIdConfigValidator(PluginConfiguration pc,
                               ConfigurationEnvironment env,
                               ConfigurationContext context,
                               String flowsPropertyName,
                               String defaultFlowPropertyName,
                               String flowIdProperty) {
    this.pc = pc;
    this.env = env;
    this.context = context;
    this.flowsPropertyName = flowsPropertyName;
    // Optional.of rejects null, so this constructor needs a real property name; use the other
    // constructor when there is no default flow.
    this.defaultFlowPropertyName = Optional.of(defaultFlowPropertyName);
    this.flowIdProperty = flowIdProperty;
  }

  public FlowIdConfigValidator(PluginConfiguration pc,
                               ConfigurationEnvironment env,
                               ConfigurationContext context,
                               String flowsPropertyName,
                               String flowIdProperty) {
    this.pc = pc;
    this.env = env;
    this.context = context;
    this.flowsPropertyName = flowsPropertyName;
    this.defaultFlowPropertyName = Optional.empty();
    this.flowIdProperty = flowIdProperty;
  }

  public void validateFlowIdsUniqueForUis() throws PropertyConfigurationException {
    validateFlowIdsUnique("UIs");
  }

  public void validateFlowIdsUniqueForFlows() throws PropertyConfigurationException {
    validateFlowIdsUnique("flows");
  }

  private void validateFlowIdsUnique(String flowIdUsedIn) throws PropertyConfigurationException {
    Set<String> seenFlowIds = new HashSet<>();
    List<PluginConfiguration> flowPluginConfigs =
            PluginListPropertyValueReader.effectivePluginListPropertyValue(pc, flowsPropertyName, env, context);
    if (defaultFlowPropertyName.isPresent()) {
      PluginConfiguration defaultFlow =
              PluginPropertyValueReader.effectivePluginPropertyValue(pc, defaultFlowPropertyName.get(), env, context);
      if (defaultFlow != null) {
        // The default flow is added after the listed flows, so a clash between it and a listed
        // flow is found when the default flow is reached.
        flowPluginConfigs.add(defaultFlow);
      }
    }
    for (PluginConfiguration flow : flowPluginConfigs) {
      Optional<String> flowId = extractFlowId(flow, flowIdProperty, env, context);
      // Flows without an ID are skipped. Set.add returns false on a repeat: for IDs "a", "b", "a",
      // the third add fails and the loop throws for "a".
      if (flowId.isPresent() && !seenFlowIds.add(flowId.get())) {
        // The error is always reported on the flows list property, even when the repeated ID comes
        // from the default flow.
        throw new PropertyConstraintViolationException(flowsPropertyName, pc, env, context,
                                                       "Flow ID " + quote(flowId.get()) + " is used for multiple " + flowIdUsedIn);
      }
    }
  }

}
