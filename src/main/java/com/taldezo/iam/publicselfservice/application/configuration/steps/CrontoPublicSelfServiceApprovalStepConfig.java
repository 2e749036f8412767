/*
 * Configures a Cronto approval step for public self-service flows. It adds a message provider and
 * two push-device flags to the shared Cronto checking config, and derives the runtime
 * CrontoCheckingSettings from them. The builder constructor passes the common step and flow
 * settings to the superclass and keeps only the three step-specific values. getSettings then
 * merges those flags with the inherited retry count and handler.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.common.api.application.configuration.cronto.CrontoMessageProviderConfig;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CommonCrontoCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The Groups sequence fixes the order of property groups in the editor, with only Basic Settings
 * opened. The follow-up actions the step can report come from
 * CrontoCheckingStep.CrontoAuthStepActions.
 */
@Plugin(
    displayName = "Cronto Public Self-Service Approval Step",
    description = """
        <p>Cronto approval step for public self-service flows.</p>\
        <p>Note that unlike identity verification steps, approval steps require an existing \
        user and cannot prevent username enumeration (no stealth mode). It is therefore important \
        that approval steps are only used <em>after</em> an identity verification step.</p>""")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@Groups(
    openGroups = "Basic Settings",
    groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(CrontoCheckingStep.CrontoAuthStepActions.class)
@Getter
@NoArgsConstructor
public class CrontoPublicSelfServiceApprovalStepConfig
    extends CommonCrontoCheckingStepConfig
    implements StepConfigForPublicSelfServiceFlows {

  // This is the only required property the class declares. It is not part of getSettings and is
  // exposed only through the Lombok getter.
  @PluginProperty(description = "Configures how to create Cronto messages.", optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  private CrontoMessageProviderConfig messageProvider;

  // In getSettings this flag is passed on as authenticatePushDevicesOnly, so the property name and
  // the settings name differ.
  @BooleanProperty(
      description =
          """
          <p>If this flag is set and there is no push-enabled device for the user, public self-service \
          is not possible.</p>\
          <p>This feature may be used for mobile application services, \
          where showing a cryptogram on the same device is not useful.</p>""",
      defaultValue = "false",
      optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private boolean allowPushDevicesOnly;

  // This flag is copied unchanged into the settings field of the same name.
  @BooleanProperty(
      description =
          """
          If enabled, the step also asks for push device selection if there is only one push device enabled. \
          Since the selection always includes the "offline" option, this can be used for "app-to-app" setups, \
          where push messages should never be sent.""",
      defaultValue = "false",
      optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  private boolean pushSelectionForSingleDevice;

  // Because @Builder sits on this constructor, the generated builder offers every parameter,
  // including those stored by the superclass. Any parameter left unset on the builder gets Java's
  // default value: null, false or 0.
  @Builder
  protected CrontoPublicSelfServiceApprovalStepConfig(
      FlowConditionConfig skipCondition,
      FlowConditionConfig preCondition,
      boolean requiresActivation,
      List<TagConfig> tagsOnSuccess,
      @Nullable StepIdConfig stepId,
      List<InteractiveGotoTargetConfig> interactiveGotoTargets,
      List<DynamicStepActivationConfig> dynamicStepActivations,
      Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes,
      CrontoHandler crontoHandler,
      CrontoMessageProviderConfig messageProvider,
      int maxResponseRetries,
      boolean allowPushDevicesOnly,
      boolean pushSelectionForSingleDevice,
      String authenticationMethodId) {
    // The superclass receives every argument except messageProvider and the two push flags. Its
    // argument order must match its own constructor, so messageProvider, although listed between
    // crontoHandler and maxResponseRetries here, is skipped.
    super(
        skipCondition,
        preCondition,
        requiresActivation,
        tagsOnSuccess,
        stepId,
        interactiveGotoTargets,
        dynamicStepActivations,
        onFailureGotos,
        customResponseAttributes,
        customFailureResponseAttributes,
        crontoHandler,
        maxResponseRetries,
        authenticationMethodId);
    this.messageProvider = messageProvider;
    this.allowPushDevicesOnly = allowPushDevicesOnly;
    this.pushSelectionForSingleDevice = pushSelectionForSingleDevice;
  }

  // Builds a new settings object on each call, so changes to the fields are seen on the next call.
  // The challenge type is fixed to transaction approval, and the login id is not shown on push.
  // Example: with allowPushDevicesOnly true and maxResponseRetries 3, the result only
  // authenticates push devices and allows 3 response retries.
  public CrontoCheckingSettings getSettings() {
    return CrontoCheckingSettings.builder()
        .authenticatePushDevicesOnly(allowPushDevicesOnly)
        .pushSelectionForSingleDevice(pushSelectionForSingleDevice)
        .showLoginIdOnPush(false)
        .maxResponseRetries(getMaxResponseRetries())
        .crontoHandler(getCrontoHandler())
        .challengeType(CrontoHandler.CrontoChallengeType.TRANSACTION_APPROVAL)
        .build();
  }
}
