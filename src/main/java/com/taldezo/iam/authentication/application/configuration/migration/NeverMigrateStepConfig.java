/*
 * Configures the non-interactive step used when the user rejects the migration. Per its plugin
 * description, it clears nextAuthMethod and migrationDate and leaves authMethod on the current
 * method. It has no settings of its own: the builder constructor passes every parameter to
 * AbstractFlowStepConfig, and the no-args constructor serves the plugin framework.
 */
package com.taldezo.iam.authentication.application.configuration.migration;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The display name is a literal here, not a shared constant.
 */
@Plugin(
        displayName = "Never Migrate Step",
        description = "A flow step to complete the migration if the user rejects the migration and " +
                "stays on their current authentication method. The step clears the \"nextAuthMethod\" and " +
                "\"migrationDate\" fields on the user."
)

@NoArgsConstructor
public class NeverMigrateStepConfig extends AbstractFlowStepConfig
        implements StepConfigForAuthenticationFlows, NonInteractiveStepConfig {

    /**
     * The parameters are the same as CompleteMigrationStepConfig's builder without
     * targetAuthMethod. An omitted requiresActivation is false, and stepId may be null.
     */
    @Builder
    public NeverMigrateStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // The order must follow the superclass constructor; swapping skipCondition and
        // preCondition, or the two response-attribute lists, would still compile.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
    }
}
