/*
 * Configuration for an interactive authentication flow step that makes a user set a password. On
 * top of the common interactive-step settings kept by the superclass, it holds an optional
 * attribute key, the password policy to check and the password repository. The plugin annotations
 * expose these as properties under the "Basic Settings" group. Instances come either from the
 * no-argument constructor, with fields unset, or from the package-private Lombok builder, which
 * passes the shared settings to the superclass and stores the three step-specific values.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.authentication.domain.model.password.SetPasswordAuthenticationFlowStep;
import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings UI lists "Basic Settings" before "Flow Control" and opens only the first; the
 * step's possible next actions are taken from the SetPasswordStepActions type.
 */
@Plugin(description = "An authentication flow step that forces the user to set a password. "
        + "This step is only intended for users which do not have a password set.")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Flow Control"})
@NextActions(SetPasswordAuthenticationFlowStep.SetPasswordStepActions.class)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SetPasswordStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForAuthenticationFlows {

    // No getter is generated, so callers read this value only through getPasswordAttributeName,
    // which normalizes it.
    @StringProperty(description = "<p>The optional key under which the new password is made available in the identity propagation.</p>"
            + "<p>The value can also be retrieved from the session using the \"User Passwords Map\" value map provider.</p>"
            + "<p>If no key is configured, the new password will not be made available in the flow attributes, and cannot be "
            + "used by identity propagators.</p>"
            + "<p><b>Note:</b> This feature will not work together with end-to-end encryption.</p>",
            optional = true, suggestedValues = "PASSWORD")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter(value = AccessLevel.NONE)
    private String passwordAttributeKey;

    // When the property is not configured, the plugin default is NullPasswordPolicy.
    @PluginProperty(description = "The password policy that is checked when the new password is set.",
            optional = true, defaultValue = NullPasswordPolicy.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private PasswordPolicy policyToCheckOnSetPassword;

    // Declared as required (optional = false), unlike the other two step-specific properties.
    @PluginProperty(description = "The repository of user passwords.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private PasswordRepositoryConfig passwordRepository;

    // Blank and missing keys both count as no key.
    public Optional<String> getPasswordAttributeName() {
        // trimToNull maps null, "" or "   " to an empty Optional, and " PASSWORD " to
        // Optional.of("PASSWORD").
        return Optional.ofNullable(StringUtils.trimToNull(passwordAttributeKey));
    }

    // redFlag is accepted by the builder but not used by this step
    @Builder
    SetPasswordStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, String passwordAttributeKey,
            PasswordPolicy policyToCheckOnSetPassword, PasswordRepositoryConfig passwordRepository,
            RedFlagConfig redFlag) {
        // Only the shared step settings go to the superclass, and redFlag is not among them.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The key is stored as given, including surrounding spaces; trimming happens only when it
        // is read.
        this.passwordAttributeKey = passwordAttributeKey;
        this.passwordRepository = passwordRepository;
        // No null check or default is applied here, so a builder caller that omits the policy gets
        // null rather than NullPasswordPolicy.
        this.policyToCheckOnSetPassword = policyToCheckOnSetPassword;
    }

}
