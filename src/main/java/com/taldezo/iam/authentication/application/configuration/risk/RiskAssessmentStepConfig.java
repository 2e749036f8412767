/*
 * Configuration for a non-interactive flow step that adds an ordered list of risk extractor
 * configurations to the common step settings held by AbstractFlowStepConfig. The builder
 * constructor passes the eight shared settings to the superclass and keeps the extractor list
 * itself. The getter exposes that list to the code that runs the step. The property annotation
 * marks the list as mandatory, with at least one entry.
 */
package com.taldezo.iam.authentication.application.configuration.risk;

import com.taldezo.iam.authentication.api.application.configuration.risk.extractor.RiskExtractorFlowConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = "Risk Assessment Step",
    description =
        "Based on risk extractors this non-interactive step adds a set of flow tags to the current flow.\n"
            + "Subsequent flow steps can be controlled based on these collected tags.")
@Groups(
    openGroups = {"Basic Settings"},
    groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NoArgsConstructor
public final class RiskAssessmentStepConfig extends AbstractFlowStepConfig
    implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows {

  /**
   * The list of RiskExtractors that should run in this step. All RiskExtractors are evaluated in
   * the given order.
   */
  @PluginListProperty(
      displayName = "Risk Extractors",
      description =
          "The list of risk extractors. These plugins analyze a wide range of information about the current session and\n"
              + "the user to determine the flow tags associated with this session. All extractors are evaluated in the\n"
              + "configured order.",
      minElements = 1,
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private List<RiskExtractorFlowConfig> riskExtractorConfigs;

  // Returns the stored list itself, not a copy, so callers share it with this config; it is null
  // after the no-argument constructor.
  public List<RiskExtractorFlowConfig> getRiskExtractorConfigs() {
    return riskExtractorConfigs;
  }

  // Lombok generates a builder from this constructor. Any parameter left unset on the builder
  // arrives with its Java default, so requiresActivation becomes false and the lists and maps
  // become null.
  @Builder
  public RiskAssessmentStepConfig(
      @Nullable FlowConditionConfig skipCondition,
      @Nullable FlowConditionConfig preCondition,
      boolean requiresActivation,
      List<TagConfig> tagsOnSuccess,
      @Nullable StepIdConfig stepId,
      Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes,
      List<RiskExtractorFlowConfig> riskExtractorConfigs) {

    // Arguments are passed by position, so their order must match the superclass constructor.
    // Swapping two parameters of the same type, such as the two ValueMapProviderConfig lists,
    // would still compile.
    super(
        skipCondition,
        preCondition,
        requiresActivation,
        tagsOnSuccess,
        stepId,
        onFailureGotos,
        customResponseAttributes,
        customFailureResponseAttributes);
    // Stored as passed, with no copy and no null check; the one-element minimum is declared on the
    // property annotation and is not enforced here.
    this.riskExtractorConfigs = riskExtractorConfigs;
  }
}
