/*
 * Abstract base for interactive flow steps that check FIDO credentials, adding a mandatory FIDO
 * settings property to the inherited interactive step configuration. Subclasses pass every common
 * step setting through the protected constructor. That constructor forwards all of them except
 * fidoSettings to AbstractInteractiveFlowStepConfig unchanged and stores fidoSettings itself. The
 * no-args constructor leaves fidoSettings null.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Getter
@NoArgsConstructor
public abstract class CommonFidoCheckingStepConfig extends AbstractInteractiveFlowStepConfig {

    /**
     * Points to the shared globalFidoSettings reference, appears in the Basic Settings group, and
     * is read through the Lombok getter getFidoSettings().
     */
    @PluginProperty(displayName = "FIDO Settings",
        description = "Settings for FIDO.",
        globalPluginReference = "globalFidoSettings",
        optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private FidoSettingsConfig fidoSettings;

    /**
     * stepId may be null; fidoSettings sits between stepId and the interactive goto targets in the
     * parameter list but is not part of the superclass call.
     */
    protected CommonFidoCheckingStepConfig(FlowConditionConfig skipCondition,
                                           FlowConditionConfig preCondition,
                                           boolean requiresActivation,
                                           List<TagConfig> tagsOnSuccess,
                                           @Nullable StepIdConfig stepId,
                                           FidoSettingsConfig fidoSettings,
                                           List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                                           List<DynamicStepActivationConfig> dynamicStepActivations,
                                           Map<String, StepIdConfig> onFailureGotos,
                                           List<ValueMapProviderConfig> customResponseAttributes,
                                           List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // The argument order must match the superclass constructor. Several parameters share a
        // type, such as the two FlowConditionConfig values and the two ValueMapProviderConfig
        // lists, so a swap would still compile.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
            dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.fidoSettings = fidoSettings;
    }

}
