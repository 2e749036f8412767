/*
 * Abstract base configuration for interactive OATH OTP check steps, which adds the OTP settings
 * and an authentication method ID to the common interactive step properties. Subclasses pass the
 * inherited flow-control values and these two fields through the protected constructor. That
 * constructor hands the inherited values to the superclass and stores the two new fields itself.
 * The class-level annotations set the licence module, the grouping of properties in the UI, and
 * the next actions the step offers.
 */
package com.taldezo.iam.flow.shared.application.configuration.oath;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpAuthenticationStep;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Requires the OathOtp licence module. Properties appear in the listed group order, with Basic
 * Settings in the open groups list, and the allowed next actions come from
 * OathOtpAuthenticationStep.OathOtpStepActions.
 */
@PluginLicenseRestriction(moduleAffiliation = "OathOtp")
@Groups(
    openGroups = {"Basic Settings"},
    groupSequence = {
      "Basic Settings",
      "Tags/Guards",
      "Flow Control",
      "Advanced Settings"
    })
@NextActions(OathOtpAuthenticationStep.OathOtpStepActions.class)
@NoArgsConstructor
public abstract class CommonOathOtpCheckConfig extends AbstractInteractiveFlowStepConfig {

  // This property is required and is linked to the global plugin reference named
  // globalOathOtpSettings; it is shown under Basic Settings.
  @PluginProperty(
      description = "The OATH OTP settings.",
      displayName = "OATH OTP settings",
      optional = false,
      globalPluginReference = "globalOathOtpSettings")
  @GroupProperty(groupIdentifier = "Basic Settings")
  @Getter
  private OathOtpSettings oathOtpSettings;

  // The length of this ID is capped by
  // TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, so it always fits the lock
  // reason used for failed attempts; it defaults to OATH_OTP when unset.
  @StringProperty(
      description =
          "The identifier of the authentication method for this step. "
              + "Since the authentication method is also the identifier for failed login attempts for this step, "
              + "distinct identifiers must be chosen if multiple instances of the same step type are used to check "
              + "different credentials (e.g., two password step instances check two different passwords)."
              + "<p>Example: a system tracks two passwords per user. "
              + "Password 1 is used in flow A, password 2 in flow B. "
              + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>"
              + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. "
              + "Assuming an attacker knows the user's password 1, "
              + "they get an unlimited number of attempts on flow B, "
              + "as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A."
              + "<p>To prevent such attacks, use two different counters by setting the authentication methods, "
              + "for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
      displayName = "Authentication Method ID",
      defaultValue = "OATH_OTP",
      maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
      optional = true)
  @GroupProperty(groupIdentifier = "Advanced Settings")
  @Getter
  private String authenticationMethodId;

  // Protected constructor for subclasses. The first ten arguments belong to
  // AbstractInteractiveFlowStepConfig and are forwarded unchanged and in the same order; the last
  // two set this class's own fields.
  protected CommonOathOtpCheckConfig(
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
      OathOtpSettings oathOtpSettings,
      String authenticationMethodId) {
    // stepId may be null, as its @Nullable annotation marks, and is passed on as it is.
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
        customFailureResponseAttributes);
    // Both values are stored as given. This constructor applies neither the OATH_OTP default nor
    // the length cap declared in the property annotation.
    this.oathOtpSettings = oathOtpSettings;
    this.authenticationMethodId = authenticationMethodId;
  }
}
