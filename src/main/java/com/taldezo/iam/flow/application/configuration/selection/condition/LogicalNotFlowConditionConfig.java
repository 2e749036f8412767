/*
 * Configuration wrapping exactly one nested selection condition and described as negating its
 * result. Nesting is unrestricted, so a NOT may wrap an AND, an OR or another NOT.
 */
package com.taldezo.iam.flow.application.configuration.selection.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Logical NOT",
        description = "Flow condition to negate the result of the configured condition.")
public class LogicalNotFlowConditionConfig implements FlowConditionConfig {

    /**
     * The plugin metadata marks this required, but the no-args constructor leaves it null. A
     * builder that never had condition(...) called also produces null here.
     */
    @Getter
    @PluginProperty(
            description = "Condition which will be negated.",
            optional = false
    )
    private FlowConditionConfig condition;
}
