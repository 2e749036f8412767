/*
 * Declares the configuration of a non-interactive flow step that deletes Airlock 2FA devices of
 * the current user. Its interfaces allow it in authentication, self-service, public self-service
 * and transaction approval flows. The common flow-control settings go to AbstractFlowStepConfig.
 * The class itself holds only a reference to the Airlock 2FA settings and a provider of the device
 * IDs to delete. Instances come either from the no-argument constructor, with the annotated fields
 * filled later, or from the Lombok builder over the full constructor, and the two getters expose
 * the stored values without any setter.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.airlock2fa.api.application.configuration.Airlock2FADeviceIdsProviderConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Step to delete all or a specified subset of devices of the logged in user in Airlock 2FA.<br/>
 * The devices to delete are provided by a {@link Airlock2FADeviceIdsProviderConfig}.<br/>
 * <p>Common use cases are:</p>
 * <ul>
 * <li>Remove all Airlock 2FA devices.</li>
 * <li>Remove all Airlock 2FA devices except a previously activated or previously active device.</li>
 * </ul>
 */
@Plugin(
        // spotless:off
        description = "Step to non-interactively delete Airlock 2FA devices of the current user.</br>"
                + "The devices which will be deleted can be configured by the corresponding property.</br>"
                + "In case the user does not have an Airlock 2FA Account, the step succeeds without deleting any devices."
                + "<p>Common use cases which can be achieved with this step are:<ul>"
                + "<li>Remove all Airlock 2FA devices.</li>"
                + "<li>Remove all Airlock 2FA devices except previously activated devices in this flow.</li>"
                + "<li>Remove all Airlock 2FA devices except the last registered device.</li>"
                + "<li>Remove the Airlock 2FA device which was used for login unless it is the last device.</li>"
                + "</ul>",
        // spotless:on
        displayName = "Airlock 2FA Delete Devices Step")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
public final class Airlock2FADeleteDevicesStepConfig extends AbstractFlowStepConfig
        implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows, StepConfigForSelfServiceFlows,
        StepConfigForPublicSelfServiceFlows, StepConfigForTransactionApprovalFlows {

    // Required reference to the Airlock 2FA settings, tied by the annotation to the global plugin
    // reference "globalAirlock2FASettings" and shown in "Basic Settings", the group that @Groups
    // opens by default.
    @PluginProperty(
            displayName = "Airlock 2FA Settings",
            description = "Settings of Airlock 2FA.",
            optional = false,
            globalPluginReference = "globalAirlock2FASettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FASettings airlock2FASettings;

    // Required provider of the IDs to delete; because optional is false, "delete nothing" is
    // expressed by a provider that yields no IDs, which per the description makes the step succeed
    // without deleting anything.
    @PluginProperty(
            description = "Devices which will be deleted."
                    + "</br> In case no device ID is provided, the step succeeds without deleting any devices.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FADeviceIdsProviderConfig devicesToDelete;

    // Lombok generates one builder setter per parameter, so any parameter never set on the builder
    // arrives as null, or as false for requiresActivation; only skipCondition, preCondition and
    // stepId are marked as allowed to be null.
    @Builder(buildMethodName = "build")
    public Airlock2FADeleteDevicesStepConfig(
            @Nullable final FlowConditionConfig skipCondition,
            @Nullable final FlowConditionConfig preCondition,
            final boolean requiresActivation,
            final List<TagConfig> tagsOnSuccess,
            @Nullable final StepIdConfig stepId,
            final Map<String, StepIdConfig> onFailureGotos,
            final List<ValueMapProviderConfig> customResponseAttributes,
            final List<ValueMapProviderConfig> customFailureResponseAttributes,
            final Airlock2FASettings airlock2FASettings,
            final Airlock2FADeviceIdsProviderConfig devicesToDelete) {

        // Arguments must follow the superclass parameter order exactly: skipCondition and
        // preCondition share a type, as do the two custom attribute lists, so a swap would still
        // compile but exchange their meaning.
        super(
                skipCondition,
                preCondition,
                requiresActivation,
                tagsOnSuccess,
                stepId,
                onFailureGotos,
                customResponseAttributes,
                customFailureResponseAttributes);
        // Stored as given with no null check here; optional = false is annotation metadata and is
        // not enforced by this constructor.
        this.airlock2FASettings = airlock2FASettings;
        this.devicesToDelete = devicesToDelete;
    }

    // The getter is spelled with a lower-case "2fa", unlike the field, and callers must use this
    // spelling.
    public Airlock2FASettings getAirlock2faSettings() {
        return airlock2FASettings;
    }

    // Returns the provider configuration itself, not resolved device IDs; turning it into IDs is
    // left to the caller.
    public Airlock2FADeviceIdsProviderConfig getDevicesToDelete() {
        return devicesToDelete;
    }
}
