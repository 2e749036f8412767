/*
 * Holds the settings for the non-interactive step that, per its plugin description, consumes a
 * continuation token left in place by a Flow Continuation Step whose immediate-consumption flag
 * was off. Besides the common step settings handed to AbstractFlowStepConfig, it keeps only the
 * repository to read the token from. Its display name is referenced by FlowContinuationStepConfig,
 * and its own description is built from that class's constants.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.common.application.configuration.continuation.FlowContinuationRepositoryConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The description is built from FlowContinuationStepConfig constants, so renaming that step or its
 * consumption property there updates this text as well.
 */
@Plugin(
    displayName = FlowContinuationTokenConsumptionStepConfig.FLOW_CONTINUATION_CONSUMPTION_STEP_DISPLAY_NAME,
    description = "<p>Non-interactive flow step that consumes the flow continuation token that was preserved in a previous \"" +
        FlowContinuationStepConfig.FLOW_CONTINUATION_STEP_DISPLAY_NAME +
        "\" by disabling the \"" +
        FlowContinuationStepConfig.FLOW_CONTINUATION_CONSUMPTION_PROPERTY_NAME +
        "\". This step also removes the corresponding red flag.</p> " +
        "<p>If no flow continuation token is available, this step will be skipped.</p>"
)
@Groups(openGroups = "Basic Settings", groupSequence = {
    "Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"
})
@NoArgsConstructor
public final class FlowContinuationTokenConsumptionStepConfig extends AbstractFlowStepConfig
    implements NonInteractiveStepConfig, StepConfigForPublicSelfServiceFlows {

  // Public because FlowContinuationStepConfig quotes it in the description of its consumption
  // flag.
  public static final String FLOW_CONTINUATION_CONSUMPTION_STEP_DISPLAY_NAME = "Flow Continuation Token Consumption Step";

  // Non-optional in the plugin metadata, and of the same type as the repository configured on
  // FlowContinuationStepConfig.
  @PluginProperty(
      description = "Configures the repository to retrieve the flow continuation token from.",
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private FlowContinuationRepositoryConfig repository;

  // Takes the same eight common parameters as FlowContinuationStepConfig's builder plus the
  // repository, but no consumption flag.
  @Builder
  private FlowContinuationTokenConsumptionStepConfig(
      @Nullable FlowConditionConfig skipCondition,
      @Nullable FlowConditionConfig preCondition,
      boolean requiresActivation,
      List<TagConfig> tagsOnSuccess,
      @Nullable StepIdConfig stepId,
      Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes,
      FlowContinuationRepositoryConfig repository) {
    // The common settings go to the superclass in its declared order; the nullable skip condition,
    // precondition and step ID may arrive as null.
    super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId,
        onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
    this.repository = repository;
  }

  public FlowContinuationRepositoryConfig getRepository() {
    return repository;
  }

}
