/*
 * Holds the settings for a password reset step in public self-service flows. It has two
 * step-specific values, the password repository and the password policy. Every general
 * interactive-step setting is forwarded unchanged to AbstractInteractiveFlowStepConfig. The class
 * is final and its builder-backed constructor is private, so instances come only from builder() or
 * the no-arg constructor. @NextActions links the config to
 * PasswordResetStep.SetPasswordStepActions, which lists the actions the step can lead to. The
 * plugin annotations place both specific properties in "Basic Settings".
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.impl.authen.SimplePasswordPolicy;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.publicselfservice.domain.model.step.PasswordResetStep;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Getter
@NoArgsConstructor
@Plugin(displayName = "Password Reset Step",
        description = "<p>This step allows the user to set a new password.</p>" +
                "<p><b>Security note:</b> It is important that this step is only configured <em>after</em> a credential check step (e.g. email OTP).</p>")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@NextActions(PasswordResetStep.SetPasswordStepActions.class)
public final class PasswordResetStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForPublicSelfServiceFlows {

    // The plugin metadata declares this property required, but neither the constructor nor the
    // builder enforces it. A builder call without passwordRepository therefore produces a null
    // field.
    @PluginProperty(optional = false, description = "The repository of user passwords.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordRepositoryConfig passwordRepository;

    // The SimplePasswordPolicy default exists only as plugin metadata. The constructor assigns
    // whatever it receives, so building without passwordPolicy leaves this field null and does not
    // apply the default.
    @PluginProperty(optional = true, description = "<p>The password policy that the new password has to fulfill.</p>" +
            "<p>If a UI is configured, the text resource with key 'password-reset.password.requirements' must describe the password policy " +
            "requirements for the configured policy.</p>", defaultValue = SimplePasswordPolicy.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordPolicy passwordPolicy;


    // No parameter here uses @Singular, unlike the mTAN approval step. List and map settings are
    // passed exactly as set on the builder, or as null when never set.
    @Builder(builderClassName = "PasswordResetStepConfigBuilder",
             builderMethodName = "builder",
             buildMethodName = "build")
    private PasswordResetStepConfig(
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
            PasswordRepositoryConfig passwordRepository,
            PasswordPolicy passwordPolicy
    ) {
        // Forwards the ten common interactive-step settings in the superclass parameter order,
        // from skipCondition through customFailureResponseAttributes.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations,
                onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The two step-specific values are stored after the super call, with no validation and no
        // defaulting.
        this.passwordRepository = passwordRepository;
        this.passwordPolicy = passwordPolicy;
    }
}
