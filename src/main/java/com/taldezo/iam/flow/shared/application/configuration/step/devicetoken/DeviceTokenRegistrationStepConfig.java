/*
 * Holds the configuration of a flow step that registers a device token, usable in self-service,
 * authentication and authorization flows through the three marker interfaces it implements.
 * Annotations publish it as a plugin with a display name, property groups, a license module and a
 * set of next actions. A private builder constructor hands all common step settings to the
 * interactive step base class and keeps only the device token settings itself, which Lombok
 * exposes through a generated getter.
 */
package com.taldezo.iam.flow.shared.application.configuration.step.devicetoken;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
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
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Map;

import static lombok.AccessLevel.PRIVATE;

@SuppressWarnings({"ClassNamePrefixedWithPackageName", "unused", "ClassHasNoToStringMethod"})
@Plugin(
    description = "<p>Flow step for registering a device token. Only available via REST calls.</p>" +
                  "<p>Note that for the changes made in this step to take effect, an \"Apply Changes Step\"  with an \"Apply Device Token Registration\" handler must be configured after it in the same flow. " +
                  "If missing, the device token registration is lost.</p>" +
                  "<p><b>Security note:</b> For authentication and self-service flows this step should be restricted to <strong>strongly authenticated</strong> users. To do so a 'Pre Condition' " +
                  "under 'Tags/Guards' must be set to ensure that the user is authenticated. ",
    displayName = DeviceTokenRegistrationStepConfig.DEVICE_TOKEN_REGISTRATION_STEP_DISPLAY_NAME)
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@PluginLicenseRestriction(moduleAffiliation = "DeviceToken")
@NextActions(DeviceTokenRegistrationStepConfig.DeviceTokenDataRegistrationActionCodes.class)
@Getter
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
public final class DeviceTokenRegistrationStepConfig extends AbstractInteractiveFlowStepConfig implements
    StepConfigForSelfServiceFlows,
    StepConfigForAuthenticationFlows,
    StepConfigForAuthorizationFlows
{
    // Annotation attributes need compile-time constants, so this static final String can feed
    // displayName in @Plugin.
    public static final String DEVICE_TOKEN_REGISTRATION_STEP_DISPLAY_NAME = "Device Token Registration Step";

    // Marked non-optional and placed in the "Basic Settings" group, whose name must match the
    // group declared in @Groups. After the no-argument constructor it stays null until a value is
    // assigned.
    @PluginProperty(description = "Defines the device token settings to be used in this step.", displayName = "Device Token Settings", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    DeviceTokenSettings deviceTokenSettings;

    // This enum is the class referenced by @NextActions, so its constants are the actions the step
    // declares.
    public enum DeviceTokenDataRegistrationActionCodes implements StepAction {
        /**
         * The only constant, so the step declares exactly one next action.
         */
        DEVICE_TOKEN_REGISTRATION_REQUIRED
    }

    // Lombok builds a builder from this constructor. @Singular("tagOnSuccess") adds a per-item
    // tagOnSuccess(...) method, and @Singular on interactiveGotoTargets adds
    // interactiveGotoTarget(...). Both yield an empty list rather than null when nothing is added.
    // The other lists and the map are plain setters and stay null if unset.
    @Builder
    private DeviceTokenRegistrationStepConfig(FlowConditionConfig skipCondition,
                                             FlowConditionConfig preCondition,
                                             boolean requiresActivation,
                                             @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
                                             @Nullable StepIdConfig stepId,
                                             @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                                             List<DynamicStepActivationConfig> dynamicStepActivations,
                                             Map<String, StepIdConfig> onFailureGotos,
                                             List<ValueMapProviderConfig> customResponseAttributes,
                                             List<ValueMapProviderConfig> customFailureResponseAttributes,
                                             DeviceTokenSettings deviceTokenSettings)
    {
        // Arguments follow the base constructor's parameter order. Every parameter except
        // deviceTokenSettings goes to the base class.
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

        // The only subclass-specific state. A builder call that omits it leaves the field null,
        // even though the property is declared non-optional.
        this.deviceTokenSettings = deviceTokenSettings;
    }
}
