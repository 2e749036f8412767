/*
 * Configures the non-interactive step that finishes a migration. Per its plugin description, the
 * step sets the user's authMethod to targetAuthMethod and clears nextAuthMethod and migrationDate.
 * Besides that one required setting, every step option (conditions, activation flag, tags, step
 * id, failure gotos, custom response attributes) is passed unchanged to AbstractFlowStepConfig.
 * Lombok's all-args constructor covers only this class's own field, targetAuthMethod; the builder
 * constructor is the way to set the inherited options.
 */
package com.taldezo.iam.authentication.application.configuration.migration;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The configuration of the flow step that completes a migration.
 */
@Plugin(
        displayName = CompleteMigrationStepConfig.COMPLETE_MIGRATION_STEP_DISPLAY_NAME,
        description = "A flow step to complete the migration. The step sets the \"authMethod\" field on the user to " +
                "the new authentication method and clears the \"nextAuthMethod\" and \"migrationDate\" fields."
)
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@NoArgsConstructor
@AllArgsConstructor
public class CompleteMigrationStepConfig extends AbstractFlowStepConfig
        implements StepConfigForAuthenticationFlows, NonInteractiveStepConfig {

    // Used as the plugin display name. It matches the step name that the advanced migration option
    // quotes when it tells users to add this step manually.
    static final String COMPLETE_MIGRATION_STEP_DISPLAY_NAME = "Complete Migration Step";

    // Only optional = false constrains the value: the suggested values are hints, and with no
    // validation regex any string is accepted. The field sits in "Basic Settings", which @Groups
    // opens by default.
    @StringProperty(
            optional = false,
            description = "The user's authentication method is set to the configured target authentication method " +
                    "when the migration is completed.",
            suggestedValues = {"MTAN", "CRONTO", "DEVICE_TOKEN", "MATRIX"}
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String targetAuthMethod;

    // If the builder leaves requiresActivation unset, it is false. stepId may be null.
    @Builder
    CompleteMigrationStepConfig(String targetAuthMethod, FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // Argument order must match the superclass constructor. The two FlowConditionConfig
        // parameters and the two List<ValueMapProviderConfig> parameters share types, so swapping
        // either pair would still compile.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
                customResponseAttributes, customFailureResponseAttributes);
        this.targetAuthMethod = targetAuthMethod;
    }

    public String getTargetAuthMethod() {
        return targetAuthMethod;
    }
}
