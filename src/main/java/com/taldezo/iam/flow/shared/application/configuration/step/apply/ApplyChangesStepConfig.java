package com.taldezo.iam.flow.shared.application.configuration.step.apply;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Flow step that applies (persists) all changes performed during the flow so far.
 */
@Plugin(
    displayName = ApplyChangesStepConfig.APPLY_CHANGES_STEP_CONFIG_DISPLAYNAME,
    description = "Flow step that applies (persists) all changes performed during the flow so far.")
@Groups(
    openGroups = "Basic Settings",
    groupSequence = {"Basic Settings", "Tags/Guards"})
@Getter
@NoArgsConstructor
public final class ApplyChangesStepConfig extends AbstractFlowStepConfig implements StepConfigForSelfServiceFlows,
        StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows, NonInteractiveStepConfig {
    // Public and constant because @Plugin reads it as the step's display name, and annotation
    // values must be compile-time constants. Changing this text changes the name shown for the
    // step.
    public static final String APPLY_CHANGES_STEP_CONFIG_DISPLAYNAME = "Apply Changes Step";

    // At least one handler is required. Both limits exist only as annotation attributes; neither
    // constructor here checks them.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginListProperty(description = """
            List of Apply Change Handlers. Each handler can apply (persist) the change from a \
            specific self-service step (which typically stores a description of the change in \
            the flow session).""",
            optional = false,
            minElements = 1)
    private List<ApplyChangeHandlerConfig> handlers;

    /**
     * @param skipCondition
     *         optional configuration defining the condition when to skip this step
     * @param preCondition
     *         optional configuration defining a precondition for the step to be executed
     * @param requiresActivation
     *         Controls whether the step requires activation.
     * @param tagsOnSuccess
     *         tags that should be added to the flow session in case this step is executed successfully
     * @param stepId
     *         optional id of this step
     * @param onFailureGotos
     *         A map that defines which step is executed on which reason if the current step fails
     * @param customResponseAttributes
     *         mapping of names to values that should be put during this (successful) step into the response
     * @param customFailureResponseAttributes
     *         mapping of names to values that should be put during this (unsuccessful) step into the response
     */
    @Builder
    private ApplyChangesStepConfig(@Singular List<ApplyChangeHandlerConfig> handlers,
            FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos,
            @Singular List<ValueMapProviderConfig> customResponseAttributes,
            @Singular List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // All settings shared by flow steps go to the base class unchanged. Handlers is the only
        // field this step adds.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        // Stored as given. Through the builder, @Singular supplies an unmodifiable list that is
        // empty when no handler was added, so a built instance can hold zero handlers despite
        // minElements = 1. The no-args constructor leaves this field null.
        this.handlers = handlers;
    }
}
