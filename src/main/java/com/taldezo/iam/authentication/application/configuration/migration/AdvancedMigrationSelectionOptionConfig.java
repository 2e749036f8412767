/*
 * Holds the plugin configuration for one migration subflow option: a name, a non-empty list of
 * steps and an availability condition. The plugin framework fills the annotated fields through the
 * no-args constructor, while code can use the Lombok builder instead. After activation, initialize
 * wraps the steps in a FlowStepSequence, which getFlowStepSequence returns; until that hook has
 * run, the getter returns null.
 */
package com.taldezo.iam.authentication.application.configuration.migration;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Collections;
import java.util.List;

/**
 * This represents a selection option for a subflow that enables advanced configuration of migration subflows. The
 * condition and all steps (including the "Complete Migration Step", if needed) must be configured manually.
 */
@Plugin(
        displayName = AdvancedMigrationSelectionOptionConfig.ADVANCED_MIGRATION_SELECTION_OPTION_DISPLAY_NAME,
        description = "Advanced configuration of a migration subflow. "
                + "The condition and all steps (including the \"Complete Migration Step\", if needed) must be configured manually."
)
@NoArgsConstructor
public final class AdvancedMigrationSelectionOptionConfig implements MigrationSelectionOptionConfig {

    public static final String ADVANCED_MIGRATION_SELECTION_OPTION_DISPLAY_NAME = "Advanced Migration Selection Option";

    /**
     * The name must match OPTION_NAME_PATTERN from MigrationSelectionOptionConfig, so
     * "MIGRATE_NOW" passes, while "MIGRATE NOW" fails because a space is outside the allowed
     * character class.
     */
    @StringProperty(
            optional = false,
            validationRegex = OPTION_NAME_PATTERN,
            description = "<p>Name of the selection option for this migration subflow.</p>\n" +
                    "<p>This includes <tt>POST /&lt;loginapp-uri&gt;/rest/public/authentication/migration/options/" +
                    "retrieve</tt>\n" +
                    "and <tt>POST /&lt;loginapp-uri&gt;/rest/public/authentication/migration/options/&lt;id&gt;/select" +
                    "</tt></p>",
            suggestedValues = {"MIGRATE_NOW", "SPECIAL", "MTAN", "CRONTO"}
    )
    private String optionName;
    /**
     * Holds the same text as the field name optionName, so the property can be referred to by
     * name.
     */
    public static final String OPTION_NAME_PROPERTY = "optionName";

    @PluginListProperty(
            minElements = 1,
            optional = false,
            description = "Steps of this subflow. A \"Complete Migration Step\" must be configured manually, " +
                    "if needed."
    )
    private List<StepConfigForAuthenticationFlows> steps;

    @PluginProperty(optional = false,
            description = "Condition that determines whether this migration subflow is available or not.")
    private FlowConditionConfig condition;

    @AfterConfigActivation
    void initialize() {
        // Collections.unmodifiableList throws NullPointerException if steps is null. It returns a
        // read-only view, so changes to the underlying list would still show through the sequence.
        initializedFlowStepSequence = new FlowStepSequence(Collections.unmodifiableList(steps));
    }

    private FlowStepSequence initializedFlowStepSequence;

    @Builder
    public AdvancedMigrationSelectionOptionConfig(String optionName,
            @Singular List<StepConfigForAuthenticationFlows> steps, FlowConditionConfig condition) {
        this.optionName = optionName;
        this.steps = steps;
        this.condition = condition;
    }

    public String getName() {
        return optionName;
    }

    @Override
    public FlowStepSequence getFlowStepSequence() {
        return initializedFlowStepSequence;
    }

    /**
     * Returns the list as configured, not the sequence built from it.
     */
    public List<StepConfigForAuthenticationFlows> getSteps() {
        return steps;
    }

    @Override
    public FlowConditionConfig getCondition() {
        return condition;
    }
}
