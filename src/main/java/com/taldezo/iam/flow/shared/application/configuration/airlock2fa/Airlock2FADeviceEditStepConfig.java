/*
 * Declares the configuration of an interactive flow step that edits an Airlock 2FA device, allowed
 * in authentication and self-service flows. Interactive settings such as goto targets and dynamic
 * step activations, plus the common flow-control settings, go to
 * AbstractInteractiveFlowStepConfig. The class itself keeps the Airlock 2FA settings and a flag
 * for unique display names. @NextActions binds the configuration to the action set declared in
 * Airlock2FADeviceEditStep. Instances come from the no-argument constructor or from the Lombok
 * builder over the full constructor.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceEditStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Step to edit a newly added Airlock 2FA device.
 */
@Plugin(
        // spotless:off
        description = "<p>Step to edit a newly added Airlock 2FA device.</p>"
                + "<p>This step can be used after an 'Airlock 2FA Activation Step' to, for example, change the display name of the new device."
                + " See the documentation of 'Airlock 2FA Activation Step' to know in which cases this step should be configured as an 'Authentication Flow Step' or as a 'Protected Self-Service Flow Step'.</p>"
                + "<p>Note that this step can <strong>not</strong> be used to edit already activated Airlock 2FA devices (which were not activated by an 'Airlock 2FA Activation Step' in the same session)."
                + " For this use-case, a 'Protected Self-Service Flow' with an 'Airlock 2FA Device Edit Initiation Step' and a corresponding 'Apply Changes Step' should be used.</p>",
        // spotless:on
        displayName = "Airlock 2FA Device Edit Step")
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@NextActions(Airlock2FADeviceEditStep.Airlock2FADeviceEditStepActions.class)
@NoArgsConstructor
public class Airlock2FADeviceEditStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows, StepConfigForSelfServiceFlows {

    // Required reference to the Airlock 2FA settings, linked through the annotation to the global
    // plugin reference "globalAirlock2FASettings" and placed in the default-open "Basic Settings"
    // group.
    @PluginProperty(
            displayName = "Airlock 2FA Settings",
            description = "Settings of Airlock 2FA.",
            optional = false,
            globalPluginReference = "globalAirlock2FASettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FASettings airlock2faSettings;

    // The annotation default of "true" only describes the configurable property; on the builder
    // path an unset primitive boolean stays false, so programmatic construction that skips
    // enforceUniqueDisplayNames(...) turns the uniqueness check off. Example: a builder call
    // setting only airlock2faSettings yields enforceUniqueDisplayNames() == false.
    @BooleanProperty(
            description = "If enabled, this step will ensure that the display name is not already used by another device.",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean enforceUniqueDisplayNames;

    // The first ten parameters feed the superclass and the last two are stored here; unlike
    // stepId, the conditions carry no @Nullable mark, and nothing in this constructor checks any
    // of them.
    @Builder
    public Airlock2FADeviceEditStepConfig(
            final FlowConditionConfig skipCondition,
            final FlowConditionConfig preCondition,
            final boolean requiresActivation,
            final List<TagConfig> tagsOnSuccess,
            @Nullable final StepIdConfig stepId,
            final List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            final List<DynamicStepActivationConfig> dynamicStepActivations,
            final Map<String, StepIdConfig> onFailureGotos,
            final List<ValueMapProviderConfig> customResponseAttributes,
            final List<ValueMapProviderConfig> customFailureResponseAttributes,
            final Airlock2FASettings airlock2faSettings,
            final boolean enforceUniqueDisplayNames) {

        // Order must match the superclass signature: skipCondition and preCondition are both
        // FlowConditionConfig and the two custom attribute lists share a type, so a mix-up
        // compiles silently.
        super(
                skipCondition,
                preCondition,
                requiresActivation,
                tagsOnSuccess,
                stepId,
                interactiveGotoTargets,
                dynamicStepActivations,
                onFailureGotos,
                customResponseAttributes,
                customFailureResponseAttributes);

        // Both values are kept exactly as passed; a null settings reference is not rejected here
        // even though the property is declared required.
        this.airlock2faSettings = airlock2faSettings;
        this.enforceUniqueDisplayNames = enforceUniqueDisplayNames;
    }

    // Same lower-case "2fa" getter spelling as in the delete-devices configuration, matching this
    // class's field name.
    public Airlock2FASettings getAirlock2faSettings() {
        return airlock2faSettings;
    }

    // The accessor has no "is" or "get" prefix; true means, per the property description, that a
    // display name already used by another device is to be refused.
    public boolean enforceUniqueDisplayNames() {
        return enforceUniqueDisplayNames;
    }
}
