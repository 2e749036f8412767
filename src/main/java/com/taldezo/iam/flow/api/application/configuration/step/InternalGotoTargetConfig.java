/*
 * Plugin configuration naming the step an internal goto jumps to. Lombok generates the getter, the
 * builder and both constructors. The no-argument constructor leaves targetStepId null until the
 * plugin framework or a caller sets it.
 */
package com.taldezo.iam.flow.api.application.configuration.step;

import static lombok.AccessLevel.PUBLIC;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor(access = PUBLIC, force = true)
@AllArgsConstructor(access = PUBLIC)
@Plugin(description = "Configuration of an internal goto target. "
                + "This allows the step to execute internal gotos including whether the goto is treated as failure. "
                + "Internal gotos must be directly triggered by the step implementation and cannot be triggered by the client. ")
public final class InternalGotoTargetConfig {

    /**
     * Holds the targetStepId field name, so code can refer to the property through a constant.
     */
    public static final String INTERNAL_GOTO_TARGET_STEP_ID_FIELD = "targetStepId";

    @PluginProperty(displayName = "Target Step ID", description = "The ID of the target step.", optional = false)
    private StepIdConfig targetStepId;

}
