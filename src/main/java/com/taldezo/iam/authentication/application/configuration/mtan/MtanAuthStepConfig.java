/*
 * Configures an mTAN authentication step for authentication flows by adding an SMS message
 * provider to the shared mTAN approval step settings. Plugin annotations describe how the editor
 * shows it: display name, ordered property groups and the next actions taken from the OTP-checking
 * step. A Lombok builder over the protected constructor sends every inherited setting to the
 * parent constructor and then sets the message provider. The no-argument constructor leaves every
 * field unset for frameworks that fill it in later.
 */
package com.taldezo.iam.authentication.application.configuration.mtan;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.MtanMessageProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.mtan.CommonMtanApprovalStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.mtan.MtanOtpCheckConfigSpec;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanOtpCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Group names in groupSequence must match the groupIdentifier strings used on properties, such as
 * "Basic Settings" below; only that group starts expanded.
 */
@Plugin(displayName = "mTAN Authentication Step",
        description = "Configuration for an mTAN authentication flow step.")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(MtanOtpCheckingStep.MtanAuthStepActions.class)
@NoArgsConstructor
public class MtanAuthStepConfig extends CommonMtanApprovalStepConfig implements StepConfigForAuthenticationFlows {

  // Marked non-optional for the plugin editor, yet nothing here checks it, so the value is null
  // whenever the builder omits it or the no-argument constructor is used.
  @PluginProperty(description = "Creates the message sent in the authentication SMS.", optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  @Getter
  private MtanMessageProviderConfig messageProvider;

  // Builder methods take their names from these parameters; @Singular adds a single-element adder,
  // tagOnSuccess(...) for tags and interactiveGotoTarget(...) for goto targets, alongside the
  // whole-list setters.
  @Builder
  protected MtanAuthStepConfig(FlowConditionConfig skipCondition,
                               FlowConditionConfig preCondition,
                               boolean requiresActivation,
                               @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
                               @Nullable StepIdConfig stepId,
                               @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                               List<DynamicStepActivationConfig> dynamicStepActivations,
                               Map<String, StepIdConfig> onFailureGotos,
                               List<ValueMapProviderConfig> customResponseAttributes,
                               List<ValueMapProviderConfig> customFailureResponseAttributes,
                               MtanOtpCheckConfigSpec mtanSettings,
                               MtanMessageProviderConfig messageProvider,
                               String authenticationMethodId) {
    // Java requires the parent call first, and its arguments follow this parameter order with
    // messageProvider left out, since only this class stores it.
    super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId,
      interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes,
      customFailureResponseAttributes, mtanSettings, authenticationMethodId);
    // Assigned after the parent constructor finishes, because the parent has no parameter for the
    // message provider.
    this.messageProvider = messageProvider;
  }
}
