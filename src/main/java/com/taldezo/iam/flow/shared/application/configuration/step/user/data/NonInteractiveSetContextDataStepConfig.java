package com.taldezo.iam.flow.shared.application.configuration.step.user.data;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * <p>Non-interactive step to set user data that is provided by the system and not by the user.</p>
 * <p>User Data Items which were provided in previous steps can be overwritten by this step.</p>
 * <p>When used in a self-registration flow, it needs to be configured before the user-persisting step.</p>
 * <p><b>Security Notice:</b> This step should be configured as late as possible and after the user is
 * sufficiently authenticated. Otherwise, data might be set too early.</p>
 */
@Plugin(
        displayName = "Set Context Data Step",
        description = "<p>Non-interactive step to set user data that is provided by the system and not by the user.</p>\n"
                + "<p>User Data Items which were provided in previous steps can be overwritten by this step.</p>\n"
                + "<p>When used in a self-registration flow, it needs to be configured before the user-persisting step.</p>\n"
                + "<p><b>Security Notice:</b> This step should be configured as late as possible and after the user is\n"
                + "sufficiently authenticated. Otherwise, data might be set too early.</p>"
)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"}
)
@NoArgsConstructor
public final class NonInteractiveSetContextDataStepConfig extends AbstractFlowStepConfig implements StepConfigForUserSelfRegFlows, NonInteractiveStepConfig,
        StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows, StepConfigForSelfServiceFlows {

    /**
     * The user data items that are automatically set in this step.
     */
    @PluginListProperty(
            optional = false,
            minElements = 1,
            description = "The user data items that are automatically set in this step."
    )
    @GroupProperty(
            groupIdentifier = "Basic Settings"
    )
    private List<NonInteractiveUserDataItemDefinitionConfig> userDataItems;

    // Lombok builds the builder from this constructor, so the inherited step settings and the item
    // list share one entry point. Because of @Singular, the builder offers both a single-item
    // adder and a whole-list setter. It always passes a non-null, unmodifiable list, and a builder
    // given no items yields an empty list.
    @Builder
    protected NonInteractiveSetContextDataStepConfig(
            final FlowConditionConfig skipCondition,
            final FlowConditionConfig preCondition,
            boolean requiresActivation,
            final List<TagConfig> tagsOnSuccess,
            @Nullable final StepIdConfig stepId,
            final Map<String, StepIdConfig> onFailureGotos,
            final List<ValueMapProviderConfig> customResponseAttributes,
            final List<ValueMapProviderConfig> customFailureResponseAttributes,
            @Singular final List<NonInteractiveUserDataItemDefinitionConfig> userDataItems) {

        // Java requires the super call to come before userDataItems is assigned.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId,
                onFailureGotos, customResponseAttributes, customFailureResponseAttributes);

        this.userDataItems = userDataItems;
    }

    // Returns the stored list itself. When the step was created through the builder, the list is
    // unmodifiable and callers cannot add to it.
    public List<NonInteractiveUserDataItemDefinitionConfig> getUserDataItems() {
        return userDataItems;
    }
}
