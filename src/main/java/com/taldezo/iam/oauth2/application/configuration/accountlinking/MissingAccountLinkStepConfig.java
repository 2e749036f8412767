/*
 * Configures a non-interactive authentication-flow step that takes down the account-linking red
 * flag. Instances are made only through the Lombok builder on the private constructor or through
 * the no-args constructor. The builder forwards the shared step settings to AbstractFlowStepConfig
 * and keeps just redFlag in this class. getSkipCondition reports no skip condition at all, no
 * matter what the builder received.
 */
package com.taldezo.iam.oauth2.application.configuration.accountlinking;

import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.RedFlagHandlingStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ProviderIdentifierConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@Plugin(description = "For the user identified within the current authentication flow, this step creates an account link to the provider "
    + "account, which was also identified within the current authentication flow. "
    + "This step will take down the corresponding \"red flag\" that has been raised by a previous step (e.g. OAuth 2.0 SSO Step). The step "
    + "will be skipped, if the \"red flag\" was not raised by a previous step.", displayName = "Missing Account Link Step")
@PluginLicenseRestriction(moduleAffiliation = "OAuthAccountLinking")
@Groups(openGroups = "Basic Settings",
    groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NoArgsConstructor
public final class MissingAccountLinkStepConfig extends AbstractFlowStepConfig implements StepConfigForAuthenticationFlows, NonInteractiveStepConfig, RedFlagHandlingStepConfig {

  // Matches the displayName text in the @Plugin annotation above.
  public static final String MISSING_ACCOUNT_LINK_STEP = "Missing Account Link Step";

  // Shown in the "Tags/Guards" group, which the @Groups sequence places second after "Basic
  // Settings". Its annotated default is AccountLinkingRequiredRedFlagConfig, so the step handles
  // that flag when nothing else is configured.
  @Getter
  @GroupProperty(groupIdentifier = "Tags/Guards")
  @PluginProperty(defaultValue = AccountLinkingRequiredRedFlagConfig.class, description = "Handles ('takes down') this red flag concerning a "
      + "missing account link, if it has been raised. The step will be skipped, if this red flag has not been raised by a previous step.",
      optional = true)
  private RedFlagConfig redFlag;

  private FlowConditionConfig skipCondition;

  private boolean requiresActivation;

  // @Singular gives the builder tagOnSuccess(...) for adding one tag at a time, alongside
  // tagsOnSuccess(...) for adding a collection and clearTagsOnSuccess(). stepId is marked
  // @Nullable, so it may be omitted.
  @Builder
  private MissingAccountLinkStepConfig(
      FlowConditionConfig skipCondition,
      FlowConditionConfig preCondition,
      boolean requiresActivation,
      @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
      @Nullable StepIdConfig stepId,
      Map<String, StepIdConfig> onFailureGotos,
      List<ValueMapProviderConfig> customResponseAttributes,
      List<ValueMapProviderConfig> customFailureResponseAttributes,
      OAuth2ProviderIdentifierConfig providerId,
      RedFlagConfig redFlag) {
    // Must be the first statement and must pass the common settings in the order the superclass
    // constructor declares. Swapping the two FlowConditionConfig arguments, for example, would
    // still compile but mix up the skip condition and the precondition.
    super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
    // Kept only here. It stays null when the builder is not given one, apart from the annotation
    // default.
    this.redFlag = redFlag;
  }

  // Always returns empty, whatever skipCondition the builder received. The value forwarded to the
  // superclass is not consulted by this method.
  public Optional<FlowConditionConfig> getSkipCondition() {
    return Optional.empty();
  }
}
