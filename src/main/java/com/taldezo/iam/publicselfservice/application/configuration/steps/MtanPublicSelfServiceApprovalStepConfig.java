/*
 * Holds the settings for an mTAN approval step in public self-service flows. It extends the shared
 * mTAN approval configuration with one added setting, the message provider. The Lombok builder
 * gathers every general flow-step and mTAN setting. It hands all of them except messageProvider to
 * the superclass constructor, then stores messageProvider in this class. The plugin annotations
 * expose messageProvider as a required property under "Basic Settings" and fix the order in which
 * the property groups appear.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.MtanMessageProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.mtan.CommonMtanApprovalStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.mtan.MtanOtpCheckConfigSpec;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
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

@Getter
@NoArgsConstructor
@Plugin(displayName = "mTAN Public Self-Service Approval Step", description = "Configuration for an mTAN approval step for public self-service flows." +
        "<p>Note that unlike identity verification steps, approval steps require an existing user and cannot prevent " +
        "username enumeration (no stealth mode). It is therefore important that approval steps are only used <em>after</em> " +
        "an identity verification step.</p>")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
public class MtanPublicSelfServiceApprovalStepConfig extends CommonMtanApprovalStepConfig implements StepConfigForPublicSelfServiceFlows {

    // The plugin metadata marks this property as required, but the builder does not check it. If
    // the caller never sets it, the built instance holds null.
    @PluginProperty(optional = false, description = "Creates the message based on the self-service operation.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private MtanMessageProviderConfig messageProvider;

    // Because of @Singular, the builder offers single-item adders, tagOnSuccess(x) and
    // interactiveGotoTarget(x), next to the bulk setters. It always passes those two lists as
    // non-null, empty when nothing was added. The other lists and the map reach the constructor
    // exactly as set, so they can be null.
    @Builder(builderClassName = "MtanPublicSelfServiceApprovalStepConfigBuilder",
             buildMethodName = "build")
    protected MtanPublicSelfServiceApprovalStepConfig(
            FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            @Singular("interactiveGotoTarget") List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            MtanOtpCheckConfigSpec mtanSettings,
            MtanMessageProviderConfig messageProvider,
            String authenticationMethodId
    ) {
        // The arguments must keep the superclass constructor's parameter order. messageProvider is
        // left out because the common mTAN config does not take it.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations,
                onFailureGotos, customResponseAttributes, customFailureResponseAttributes, mtanSettings, authenticationMethodId);
        // The field is assigned only after the superclass constructor has run, because Java
        // requires the super call to come first.
        this.messageProvider = messageProvider;
    }
}
