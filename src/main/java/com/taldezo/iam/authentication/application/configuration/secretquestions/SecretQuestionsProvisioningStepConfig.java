/*
 * Declares the configuration for an interactive flow step that provisions answers to secret
 * questions. It implements both the authentication and the authorization step-config interfaces,
 * so the step is offered in both kinds of flow. The plugin annotations give the step's display
 * name, the order of its property groups and the action type it can report next. It adds a single
 * field, the secret-question settings. The builder constructor hands all the other common
 * interactive-step settings to the superclass, and Lombok adds getters and a no-argument
 * constructor alongside it.
 */
package com.taldezo.iam.authentication.application.configuration.secretquestions;

import com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionsProvisioningStep;
import com.taldezo.iam.common.application.configuration.secretquestion.BasicSecretQuestionSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Getter
@NoArgsConstructor
@Plugin(
        displayName = "Secret Questions Provisioning Step",
        description = "Flow step for provisioning answers to secret questions.<p>If there are no secret " +
                "questions to be provisioned for the user, this step is skipped.</p>"
)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"}
)
@NextActions(SecretQuestionsProvisioningStep.SecretQuestionsStepAction.class)
public class SecretQuestionsProvisioningStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows {

    // A required property (optional = false) shown in "Basic Settings", the first group in the
    // sequence above, which is also the group open by default.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(
            description = "Settings for secret questions.",
            optional = false
    )
    private BasicSecretQuestionSettings secretQuestionsSettings;

    // @Builder on the constructor makes the builder expose exactly these parameters, so the
    // builder covers both the inherited step settings and secretQuestionsSettings; stepId is the
    // only parameter marked nullable.
    @Builder
    public SecretQuestionsProvisioningStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            BasicSecretQuestionSettings secretQuestionsSettings) {
        // The two List<ValueMapProviderConfig> arguments share a type, so swapping them would
        // still compile; their position here is the only thing that keeps success and failure
        // response attributes apart.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.secretQuestionsSettings = secretQuestionsSettings;
    }

}
