/*
 * Composite selection-condition configuration described as fulfilled when any nested condition is.
 * It matches the AND variant field for field and differs only in its plugin metadata, so the two
 * are told apart by their class alone.
 */
package com.taldezo.iam.flow.application.configuration.selection.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Logical OR",
        description = "Flow condition that performs a logical \"OR\" operation on a set of configurable conditions. "
                + "The condition is fulfilled if any of the configured conditions are fulfilled.")
public class LogicalOrFlowConditionConfig implements FlowConditionConfig {

    /**
     * The builder offers condition(...) for one entry and conditions(...) for a batch, and build()
     * gathers both into an immutable list. At least two entries are declared; with one entry the
     * OR would give the same result as that condition.
     */
    @Getter
    @Singular
    @PluginListProperty(
            description = "Conditions to whose results the \"OR\" operation will be applied.",
            optional = false,
            minElements = 2
    )
    private List<FlowConditionConfig> conditions;
}
