/*
 * Selection-condition configuration that names one step by its StepIdConfig and is described as
 * true once that step has been activated. It carries only the identifier and no activation state
 * of its own.
 */
package com.taldezo.iam.flow.application.configuration.selection.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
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
@Plugin(displayName = "Step Activated",
        description = "Flow condition which evaluates to true if the step identified by the configured step ID has been activated."
)
public class StepActivationConditionConfig implements FlowConditionConfig {

    @Getter
    @PluginProperty(
        description = "ID of this step whose activated state is checked.",
        optional = false,
        displayName = "Step ID"
    )
    StepIdConfig stepId;
}
