/*
 * Configures the OAuth 2.0 consent flow step as a licensed plugin. It passes the common
 * interactive-step settings to AbstractInteractiveFlowStepConfig and fixes two behaviours that the
 * constructor arguments cannot change: the red flag is always the shared OAUTH2_CONSENT_REQUIRED
 * flag, and the reported skip condition is always empty. The step's possible next actions come
 * from OAuth2ConsentStep's action set through @NextActions.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.RedFlagHandlingStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.application.configuration.redflag.RedFlagConfigImpl;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ConsentStep;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Plugin(
        displayName = OAuth2ConsentStepConfig.OAUTH2_CONSENT_STEP_DISPLAY_NAME,
        description = "The OAuth 2.0 consent step. Depending on the configured consent in the grant settings this step will handle the consent. " +
                "If no consent is configured, the step is non-interactive and will implicitly allow all scopes that were not restricted. "
)
@Groups(groupSequence = {"Flow Control", "Tags/Guards"})
@NextActions(OAuth2ConsentStep.OAuth2ConsentStepActions.class)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
public class OAuth2ConsentStepConfig extends AbstractInteractiveFlowStepConfig implements RedFlagHandlingStepConfig, StepConfigForAuthenticationFlows {

    public static final String OAUTH2_CONSENT_STEP_DISPLAY_NAME = "OAuth 2.0 Consent Step";
    // Built once when the class loads, so every instance of this step config returns the same red
    // flag object.
    private static final RedFlagConfig CONSENT_REQUIRED_RED_FLAG = PluginPropertyBuilderInitializer.builder(RedFlagConfigImpl.RedFlagConfigImplBuilder.class).name("OAUTH2_CONSENT_REQUIRED").build();
    private FlowConditionConfig skipCondition;
    private boolean requiresActivation;

    // The red flag is fixed (see getRedFlag()), so redFlagToTakeDown is not used.
    @Builder
    public OAuth2ConsentStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, RedFlagConfig redFlagToTakeDown) {
        // Arguments are passed by position, and customResponseAttributes and
        // customFailureResponseAttributes have the same type, so swapping them would still
        // compile; the order must match the parent constructor.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
    }

    // Always returns the fixed consent flag, no matter what was configured for this step.
    @Override
    public RedFlagConfig getRedFlag() {
        return CONSENT_REQUIRED_RED_FLAG;
    }

    // Always empty, so the skipCondition passed to the constructor is not reported through this
    // getter.
    @Override
    public Optional<FlowConditionConfig> getSkipCondition() {
        return Optional.empty();
    }
}
