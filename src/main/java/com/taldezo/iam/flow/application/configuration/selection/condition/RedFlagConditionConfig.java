/*
 * Selection-condition configuration that refers to one red flag configuration and is described as
 * true while that flag is raised. It holds only that reference, with no threshold or state of its
 * own.
 */
package com.taldezo.iam.flow.application.configuration.selection.condition;

import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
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
@NoArgsConstructor(force = true)
@Plugin(displayName = "Red Flag Raised",
        description = "Flow condition which evaluates to true if the configured red flag is raised."
)
public class RedFlagConditionConfig implements FlowConditionConfig {

    @Getter
    @PluginProperty(
            description = "While the configured red flag is raised, this condition evaluates to true.",
            optional = false
    )
    RedFlagConfig redFlag;
}
