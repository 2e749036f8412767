/*
 * Configures an interactive flow step in which the user must accept one or more terms of service,
 * and it can be used in authorization, authentication and user self-registration flows. The shared
 * step settings (skip and pre-conditions, activation, success tags, step id, goto targets, dynamic
 * activations, failure gotos and custom response attributes) belong to
 * AbstractInteractiveFlowStepConfig and pass up through the private builder constructor. This
 * class adds only the terms-of-service list. @NextActions links the step to the actions that
 * TermsOfServiceStep defines, and the group annotations set the order in which the properties are
 * shown.
 */
package com.taldezo.iam.flow.shared.application.configuration.termsofservice;

import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.termsofservice.TermsOfServiceStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Limits the step to installations licensed for the TermsOfServices module, and only the Basic
 * Settings group, which comes first, is open by default.
 */
@Plugin(displayName = "Terms Of Services Step",
        description = "Configuration for a Terms of Services flow step.")
@PluginLicenseRestriction(moduleAffiliation = "TermsOfServices")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings", // mandatory properties
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings"
        }
)
@Getter
@NoArgsConstructor
@NextActions(TermsOfServiceStep.TermsOfServiceAction.class)
public final class TermsOfServiceStepConfig extends AbstractInteractiveFlowStepConfig implements
        StepConfigForAuthorizationFlows, StepConfigForAuthenticationFlows, StepConfigForUserSelfRegFlows {

    // This property is mandatory and needs at least one element, so a valid configuration always
    // names something to accept; it sits in Basic Settings next to the other mandatory properties.
    @PluginListProperty(
            description = "The list of terms of services that need to be accepted in this step.",
            optional = false,
            minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<TermsOfServiceConfig> termsOfServices;

    // @Builder is placed on this constructor instead of the class so that the builder can accept
    // the inherited settings and hand them to the superclass constructor; since the constructor is
    // private, callers use the builder or the no-args constructor.
    @Builder
    private TermsOfServiceStepConfig(FlowConditionConfig skipCondition,
                                     FlowConditionConfig preCondition,
                                     boolean requiresActivation,
                                     List<TagConfig> tagsOnSuccess,
                                     @Nullable StepIdConfig stepId,
                                     List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                                     List<DynamicStepActivationConfig> dynamicStepActivations,
                                     Map<String, StepIdConfig> onFailureGotos,
                                     List<ValueMapProviderConfig> customResponseAttributes,
                                     List<ValueMapProviderConfig> customFailureResponseAttributes,
                                     List<TermsOfServiceConfig> termsOfServices) {
        // Arguments go to the superclass in its parameter order; swapping two of the same type,
        // such as the two ValueMapProviderConfig lists, would still compile but would mix up the
        // success and failure attributes.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The list is stored as passed in, with no copy and no null check.
        this.termsOfServices = termsOfServices;
    }
}
