/*
 * Holds the settings for a non-interactive step in public self-service flows, which its plugin
 * description says continues a flow from a token sent in a request header. The plugin annotations
 * declare which properties administrators see and in which groups they appear. The builder
 * constructor passes the common step settings to AbstractFlowStepConfig and keeps the repository
 * and the consumption flag here. The no-argument constructor leaves every field at its Java
 * default. This class's constants appear in FlowContinuationTokenConsumptionStepConfig's
 * description, and that class's display name appears in this one's.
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
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The description is joined from compile-time constants, so the header name shown to
 * administrators always matches FLOW_CONTINUATION_HEADER.
 */
@Plugin(
    displayName = FlowContinuationStepConfig.FLOW_CONTINUATION_STEP_DISPLAY_NAME,
    description =
        "Non-interactive flow step that continues a flow based on a token that must be provided in a request header <code>" +
            FlowContinuationStepConfig.FLOW_CONTINUATION_HEADER + "</code>. Based on the token, this step initializes the flow with the same " +
            "data, e.g. user identity, as the flow that issued the token." +
            "<p>Such a token is for example provided by a \"Send Email Link Step\".</p>"
)
@Groups(openGroups = "Basic Settings", groupSequence = {
    "Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"
})
@NoArgsConstructor
public final class FlowContinuationStepConfig extends AbstractFlowStepConfig
    implements NonInteractiveStepConfig, StepConfigForPublicSelfServiceFlows {

  // Public and quoted in the plugin description, so changing it also changes the documented header
  // name.
  public static final String FLOW_CONTINUATION_HEADER = "X-Flow-Continuation-Token";

  public static final String FLOW_CONTINUATION_STEP_DISPLAY_NAME = "Flow Continuation Step";

  // Serves as the display name of consumesToken and is quoted in the consumption step's
  // description, which keeps the two texts aligned.
  public static final String FLOW_CONTINUATION_CONSUMPTION_PROPERTY_NAME = "Immediate Token Consumption";

  // Declared non-optional, so the plugin metadata requires a repository for every configured step
  // of this kind.
  @PluginProperty(
      description = "Configures the repository to store flow continuation data. " +
          "This is required if there is any flow containing a \"" + FLOW_CONTINUATION_STEP_DISPLAY_NAME +
          "\".",
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private FlowContinuationRepositoryConfig repository;

  // The "true" default exists only in the plugin metadata; Lombok's builder leaves an unset
  // boolean at false, so builder callers must set the flag explicitly.
  @BooleanProperty(
      displayName = FLOW_CONTINUATION_CONSUMPTION_PROPERTY_NAME,
      description =
          "<p>If enabled, the token will be immediately consumed when the flow step is executed. </p>" +

          "<p>If disabled, the token will be preserved until additional steps have been completed. A red flag is raised to ensure " +
          "that the token will be consumed at a later step in the flow before termination.</p> " +
          "In this case a \"" + FlowContinuationTokenConsumptionStepConfig.FLOW_CONTINUATION_CONSUMPTION_STEP_DISPLAY_NAME +
          "\" needs to be executed before the flow terminates.",
      optional = true,
      defaultValue = "true"
  )
  @GroupProperty(groupIdentifier = "Basic Settings")
  private boolean consumesToken;

  /** Name of the {@code consumesToken} field. */
  public static final String CONSUMES_TOKEN_FIELD = "consumesToken";

  // Lombok builds the builder from exactly these parameters; the first eight must keep the order
  // of the super call below.
  @Builder
  private FlowContinuationStepConfig(
      @Nullable FlowConditionConfig skipCondition,
      @Nullable FlowConditionConfig preCondition,
      boolean requiresActivation,
      List<TagConfig> tagsOnSuccess,
      @Nullable StepIdConfig stepId,
      Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes,
      FlowContinuationRepositoryConfig repository,
      boolean consumesToken) {
    super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
        customResponseAttributes, customFailureResponseAttributes);
    this.repository = repository;
    this.consumesToken = consumesToken;
  }

  public FlowContinuationRepositoryConfig getRepository() {
    return repository;
  }

  // If the field is renamed, update CONSUMES_TOKEN_FIELD as well, because that constant holds the
  // field name as plain text.
  public boolean isConsumesToken() {
    return consumesToken;
  }

}
