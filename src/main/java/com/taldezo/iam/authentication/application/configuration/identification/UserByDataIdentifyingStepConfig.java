/*
 * Holds the settings for an authentication-flow step that identifies a user from string context
 * data items, with an optional CAPTCHA and case-insensitive matching. The plugin annotations
 * describe how each setting is labelled, validated and grouped for configuration. The builder
 * hands the shared flow-control settings to the abstract parent and stores the three step-specific
 * ones here. getUserDataItems then exposes the configured items under the broader self-service
 * item type.
 */
package com.taldezo.iam.authentication.application.configuration.identification;

import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.captcha.CaptchaProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.StringContextDataItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.userdata.CommonUserDataStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Groups are listed in display order, and only "Basic Settings" starts expanded. NextActions names
 * the action type that this step's outcomes are expressed in.
 */
@Plugin(
        description = """
                <p>This step identifies users by their context data items (user data).</p>
                <p><b>Caution:</b> This step allows user enumeration attacks. Such attacks cannot be prevented,
                even if "Prevent User-Enumeration" is enabled on the "Authentication Flow".</p>""",
        displayName = "User Identification By Data Step")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control"
        }
)
@NextActions(
        UserIdentifyingStep.UserIdentifyingStepAction.class
)
@NoArgsConstructor
@Getter
public final class UserByDataIdentifyingStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows, CaptchaStepConfig, CommonUserDataStepConfig {

    // Marked non-optional with minElements = 1, so a valid configuration holds at least one item.
    // The list order is kept when the items are read back through getUserDataItems.
    @PluginListProperty(
            description = """
                    <p>The context data items that are used to identify a user. Combined, they must uniquely identify a user.</p>
                    <p>Each item defines whether it is required for identification or not.</p>
                    <p>Required items must be provided for identification and must successfully validate (see validators on each item configuration).</p>
                    <p>Optional items can be omitted, but if they are provided, they must also successfully validate for the step to succeed.</p>""",
            optional = false,
            minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<StringContextDataItemDefinitionConfig> contextDataItems;

    // A null value means no CAPTCHA is configured for this step.
    @PluginProperty(
            description = "If a CAPTCHA is configured, a CAPTCHA challenge will be added to: "
                    + "<ul><li>the response of the flow selecting request (when this step is the first interactive step in a flow). "
                    + "</li><li>the step response immediately preceding the protected step (when this step is not the first interactive step in a flow). "
                    + "</li></ul>To complete this step and proceed with the flow, the CAPTCHA must be solved successfully.",
            optional = true,
            displayName = "CAPTCHA"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CaptchaProviderConfig captchaProvider;

    // Defaults to false, so matching is case-sensitive unless the option is turned on.
    @BooleanProperty(
            description = """
                    If this option is enabled, the strings entered to identify a user are compared without taking upper/lower case into account.
                    <p>This is an improvement in user-friendliness, but carries a higher risk that the user cannot be clearly identified, resulting in a step error.</p>""",
            optional = true,
            displayName = "Ignore Upper/Lower Case",
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean ignoreCase;

    // Lombok generates a builder for this private constructor, and the public no-argument
    // constructor also stays available. Each @Singular list gets single-element adders, such as
    // tagOnSuccess for tagsOnSuccess. onFailureGotos has no @Singular, so a null map passes
    // through unchanged when the builder never sets it.
    @Builder
    private UserByDataIdentifyingStepConfig(CaptchaProviderConfig captchaProvider,
            @Singular List<StringContextDataItemDefinitionConfig> contextDataItems, boolean ignoreCase,
            FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
            @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            @Singular List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            @Singular List<ValueMapProviderConfig> customResponseAttributes,
            @Singular List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // Passes every flow-control setting to the parent in the order its constructor declares.
        // Swapping two arguments of the same type, such as skipCondition and preCondition, would
        // still compile but would store each value in the wrong setting.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // captchaProvider is stored as given and may be null.
        this.captchaProvider = captchaProvider;
        this.contextDataItems = contextDataItems;
        this.ignoreCase = ignoreCase;
    }

    public List<SelfServiceItemDefinitionConfig> getUserDataItems() {
        // Each element is cast on its own because a List of StringContextDataItemDefinitionConfig
        // cannot be returned directly as a List of SelfServiceItemDefinitionConfig. The result
        // keeps the same order and size, so two configured items give a two-element list.
        // Stream.toList returns an unmodifiable list, and a null contextDataItems, as left by the
        // no-argument constructor until it is populated, throws NullPointerException here.
        return this.contextDataItems.stream().map(p -> (SelfServiceItemDefinitionConfig) p).toList();
    }
}
