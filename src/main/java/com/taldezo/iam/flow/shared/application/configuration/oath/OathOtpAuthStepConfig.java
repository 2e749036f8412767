/*
 * Defines the configuration of an OATH OTP check used as a step in authentication flows. It
 * declares no fields of its own: every setting, including oathOtpSettings and
 * authenticationMethodId, is passed unchanged to CommonOathOtpCheckConfig. Implementing
 * StepConfigForAuthenticationFlows gives it that step-config type.
 */
package com.taldezo.iam.flow.shared.application.configuration.oath;

import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * Configuration class for the Authentication OATH OTP Check step.
 */
@NoArgsConstructor
@Plugin(
        displayName = "OATH OTP Authentication Step",
        description = "Configuration for an OATH OTP authentication flow step."
)
public class OathOtpAuthStepConfig extends CommonOathOtpCheckConfig implements StepConfigForAuthenticationFlows {

    @Builder
    protected OathOtpAuthStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, OathOtpSettings oathOtpSettings,
            String authenticationMethodId) {
        // The arguments must follow the superclass constructor's parameter order exactly. Several
        // neighbours share a type: skipCondition and preCondition are both FlowConditionConfig,
        // and the two attribute lists are both List<ValueMapProviderConfig>. Swapping either pair
        // would still compile but would mix up the skip and pre conditions, or the success and
        // failure attributes.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes,
                oathOtpSettings, authenticationMethodId);
    }
}
