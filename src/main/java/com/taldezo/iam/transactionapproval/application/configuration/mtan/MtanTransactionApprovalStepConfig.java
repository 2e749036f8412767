/*
 * Configuration for a transaction approval step that checks an mTAN one-time password and builds
 * the message sent to the user. It extends the shared mTAN approval step configuration with one
 * extra setting, the message provider. The builder constructor passes every shared setting to the
 * superclass and then stores the message provider, which the getter exposes.
 */
package com.taldezo.iam.transactionapproval.application.configuration.mtan;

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
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * These annotations are plugin metadata: the display name and description, the order of the
 * property groups with "Basic Settings" shown open, a license restriction to the
 * TransactionApproval module, and the step's possible next actions taken from
 * MtanOtpCheckingStep.MtanAuthStepActions.
 */
@Plugin(description = "Configuration for an mTAN transaction approval flow step.",
        displayName = "mTAN Transaction Approval Step")
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
@NextActions(value = MtanOtpCheckingStep.MtanAuthStepActions.class)
@NoArgsConstructor
public class MtanTransactionApprovalStepConfig extends CommonMtanApprovalStepConfig
        implements StepConfigForTransactionApprovalFlows {

    // optional = false marks this property as required in the plugin metadata only; neither
    // constructor checks it, and the no-argument constructor leaves it null.
    @PluginProperty(optional = false, description = "Creates the message for transaction approval.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private MtanMessageProviderConfig messageProvider;

    // Lombok generates a builder from this constructor, and @Singular adds one-element adders
    // named tagOnSuccess and interactiveGotoTarget alongside the whole-list setters. Lists without
    // @Singular reach the superclass exactly as they were handed to the builder.
    @Builder
    protected MtanTransactionApprovalStepConfig(FlowConditionConfig skipCondition,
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
                                                String authenticationMethodId,
                                                MtanMessageProviderConfig messageProvider) {
        // The arguments must follow the superclass parameter order. Two FlowConditionConfig
        // arguments and two List<ValueMapProviderConfig> arguments share a type, so swapping
        // either pair would still compile but would bind the wrong setting.
        super(skipCondition,
              preCondition,
              requiresActivation,
              tagsOnSuccess,
              stepId,
              interactiveGotoTargets,
              dynamicStepActivations,
              onFailureGotos,
              customResponseAttributes,
              customFailureResponseAttributes,
              mtanSettings,
              authenticationMethodId);
        // This is the only state the subclass adds, and it can only be set after the super call,
        // because Java requires that call first.
        this.messageProvider = messageProvider;
    }

    // No setter is shown, so after construction this value is read-only through the class's own
    // methods.
    public MtanMessageProviderConfig getMessageProvider() {
        return messageProvider;
    }
}
