package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCredentialDisplayNameChangeStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * A flow step to change display name of a FIDO credential. Allows renaming the selected FIDO credential in the current flow.
 */
@Getter
@NoArgsConstructor(force = true)
@Plugin(displayName = FidoCredentialDisplayNameChangeStepConfig.FIDO_CREDENTIAL_RENAMING_STEP_NAME,
        description = "Step to change display name of a FIDO credential. " +
                "This step must be preceeded by a FIDO Credential Selection Step to select the credential to be renamed. <br>" +
                "If auto generate display name is enabled during the registration, it is also possible to configure this step after a FIDO Credential Registration Step.<br>" +
                "The change is applied by a \"Apply Changes Step\" which requires an \"Apply FIDO Credential Display Name Change\" to persist the new name.")
@Groups(groupSequence = { "Basic Settings", "Flow Control", "Tags/Guards" },
        openGroups = { "Basic Settings" })
@NextActions(FidoCredentialDisplayNameChangeStep.FidoCredentialDisplayNameChangeActions.class)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
public final class FidoCredentialDisplayNameChangeStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForSelfServiceFlows, StepConfigForAuthenticationFlows {

    // Referenced by the @Plugin annotation as the display name, so renaming the step means
    // changing only this value.
    public static final String FIDO_CREDENTIAL_RENAMING_STEP_NAME = "FIDO Credential Display Name Change Step";

    // Required and shown in the Basic Settings group, which the @Groups annotation opens by
    // default.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(
            optional = false,
            displayName = "FIDO Settings",
            description = "Settings for FIDO.",
            globalPluginReference = "globalFidoSettings")
    private FidoSettingsConfig fidoSettings;

    // Unlike the failure step, this builder accepts success tags and failure gotos, plus
    // interactive goto targets and dynamic step activations, and forwards all of them.
    @Builder
    public FidoCredentialDisplayNameChangeStepConfig(FlowConditionConfig skipCondition,
                                                     FlowConditionConfig preCondition,
                                                     boolean requiresActivation,
                                                     List<TagConfig> tagsOnSuccess,
                                                     @Nullable StepIdConfig stepId,
                                                     List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                                                     List<DynamicStepActivationConfig> dynamicStepActivations,
                                                     Map<String, StepIdConfig> onFailureGotos,
                                                     List<ValueMapProviderConfig> customResponseAttributes,
                                                     List<ValueMapProviderConfig> customFailureResponseAttributes,
                                                     FidoSettingsConfig fidoSettings) {
        // Argument order must match the base constructor's parameter list, because several
        // neighbouring parameters share the same type (two FlowConditionConfig, two
        // List<ValueMapProviderConfig>), and swapping them would still compile.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations,
                onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // Set after the base class is built; if the builder leaves it unset it stays null, because
        // this constructor does not enforce optional=false.
        this.fidoSettings = fidoSettings;
    }
}
