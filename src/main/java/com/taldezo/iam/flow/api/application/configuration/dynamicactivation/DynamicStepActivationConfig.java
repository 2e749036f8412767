package com.taldezo.iam.flow.api.application.configuration.dynamicactivation;

import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configuration for dynamically activating or deactivating a subsequent step in the flow.
 */
@Getter
@Builder
@Plugin(description = "Dynamic activation of a subsequent step in the flow.")
@NoArgsConstructor
@AllArgsConstructor
public final class DynamicStepActivationConfig {

    /**
     * The ID of the step to dynamically activate.
     */
    @PluginProperty(displayName = "Step ID", optional = false,
            description = "The ID of the step to activate dynamically. The taget step must have the \"Requires Dynamic "
                    + "Activation\" flag enabled for the feature to work.")
    private StepIdConfig targetStepId;

    /**
     * Must equal the field name above, so renaming the field means changing this key too.
     */
    public static final String TARGET_STEP_ID_FIELD = "targetStepId";

    /**
     * Whether the target step can be activated.
     */
    @BooleanProperty(defaultValue = "true", optional = true,
            description = "Whether the target step can be <em>activated</em> while in this step.")
    private boolean activatable;

    /**
     * Whether the target step can be deactivated.
     */
    @BooleanProperty(defaultValue = "true", optional = true,
            description = "Whether the target step can be <em>deactivated</em> while in this step.")
    private boolean deactivatable;

    /**
     * Replaces the Lombok getter and unwraps the config into a StepId. targetStepId is not
     * null-checked here, so calling this before validation has ensured the mandatory field is set
     * can throw a NullPointerException.
     */
    public StepId getTargetStepId() {
        // this getter should be called only after config validation
        return targetStepId.getId();
    }

}
