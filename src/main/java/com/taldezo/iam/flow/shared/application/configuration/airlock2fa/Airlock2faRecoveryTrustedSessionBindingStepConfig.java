/*
 * Holds the settings of a flow step that checks device identifiers sent by a freshly installed
 * mobile app against the authenticated user and returns a session binding token for recovering
 * those devices. Besides the common interactive step settings kept by
 * AbstractInteractiveFlowStepConfig, it holds two values of its own: a required reference to the
 * Airlock 2FA settings and an optional authentication method id. Instances come either from the
 * no-argument constructor, which leaves both fields null, or from the Lombok builder, which passes
 * the shared settings to the superclass and stores the two fields. It implements both
 * StepConfigForAuthenticationFlows and StepConfigForSelfServiceFlows, so it is typed as a step
 * config for either kind of flow.
 */
package com.taldezo.iam.flow.shared.application.configuration.airlock2fa;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationFlowBindingStep;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStatusStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The next actions this step may report are declared as the action types of
 * Airlock2FAActivationStatusStep and Airlock2FAActivationFlowBindingStep, not as a type of its
 * own. Its responses therefore use the same action values as those activation steps. Use is tied
 * to the Airlock2FA licence module.
 */
@Plugin(
        displayName = "Airlock 2FA Recovery Trusted Session Binding Step",
        description = "<p>This step can be used to recover previously enrolled Airlock 2FA accounts on a fresh installation of a mobile app. "
                + "This refers to mobile apps which integrate the Futurae SDK and can therefore be enrolled as a device for an Airlock 2FA account. "
                + "An enrollment of an Airlock 2FA account on a mobile app is subsequently referred to as a (virtual) device. "
                + "One physical device can host multiple virtual devices. "
                + "If 'Trusted Session Binding for Recovery' is enabled in the 'Airlock 2FA Settings', this step is necessary for users to recover their devices.</p>"
                + "<p>Airlock IAM does not provide a UI for this step, since it exposes a REST API which is intended to be used by custom mobile apps.</p>"
                + "<p>The following describes the recovery use case which is enabled by this step:</p>"
                + "<ul>"
                + "<li>A fresh installation of a mobile app extracts the device identifiers of a previous installation from a backup.</li>"
                + "<li>A user authenticates with Airlock IAM (via the mobile app).</li>"
                + "<li>This is where the 'Airlock 2FA Recovery Trusted Session Binding Step' has to be active in the IAM flow. "
                + "The step can be completed successfully with the following actions:"
                + "<ul>"
                + "<li>The mobile app sends the device identifiers Airlock IAM.</li>"
                + "<li>Airlock IAM checks whether one of the devices to be recovered belongs to the authenticated user and aborts the flow otherwise.</li>"
                + "<li>Airlock IAM requests a Trusted Session Binding token from Futurae and returns it to the mobile app. "
                + "If Airlock IAM does not receive a flow binding token from Futurae, it will return an empty response and the step will continue as if the retrieval was successful.</li>"
                + "<li>The mobile app forwards the Trusted Session Binding token to the Futurae SDK to complete the recovery.</li>"
                + "<li>The mobile app polls Airlock IAM for the status of the recovery.</li>"
                + "</ul></li>"
                + "<li>After successful recovery, all users who had devices on the previous installation will have new devices and the ones from the previous installation cannot be used anymore.</li>"
                + "</ul>"
                + "The security guarantee provided by Trusted Session Binding for recovery is the following: "
                + "The devices on a mobile app can only be recovered by someone who owns one of the devices. "
                + "One user of a device is able to recover the devices of the other users of the same physical device.")
@NextActions({Airlock2FAActivationStatusStep.Airlock2FAActivationStepAction.class, Airlock2FAActivationFlowBindingStep.Airlock2FAActivationFlowBindingNextAction.class})
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@NoArgsConstructor
public class Airlock2faRecoveryTrustedSessionBindingStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForAuthenticationFlows, StepConfigForSelfServiceFlows {

    // This field is required and is bound through the global reference named
    // globalAirlock2FASettings rather than configured inline. The getter hands it back unchanged,
    // so it stays null until it is set through the builder or by the configuration.
    @PluginProperty(
            displayName = "Airlock 2FA Settings",
            description = "Settings of Airlock 2FA.",
            optional = false,
            globalPluginReference = "globalAirlock2FASettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FASettings airlock2faSettings;

    // This id is the key for counting failed attempts. Two step instances that check different
    // credentials must use different ids, otherwise a success on one resets the counter of the
    // other. Its length is capped by
    // TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, the same limit the lock
    // reason type defines.
    @StringProperty(description = "The identifier of the authentication method for this step. "
                    + "Since the authentication method is also the identifier for failed login attempts for this step, "
                    + "distinct identifiers must be chosen if multiple instances of the same step type are used to check different credentials "
                    + "(e.g., two password step instances check two different passwords)."
                    + "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. "
                    + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>"
                    + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. "
                    + "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, "
                    + "as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A."
                    + "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
            displayName = "Authentication Method ID",
            defaultValue = "AIRLOCK_2FA",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // This is the protected constructor behind the Lombok builder. The first ten arguments go
    // unchanged to the superclass, and the last two fill this class's own fields. Nothing is
    // checked for null here, and stepId is explicitly marked nullable.
    @Builder
    protected Airlock2faRecoveryTrustedSessionBindingStepConfig(FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, Airlock2FASettings airlock2faSettings,
            String authenticationMethodId) {
        // These arguments are positional and must stay in the order of the superclass constructor.
        // Many of them share a type, such as the two FlowConditionConfig and the two
        // List<ValueMapProviderConfig> arguments, so a swap would still compile.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.airlock2faSettings = airlock2faSettings;
        this.authenticationMethodId = authenticationMethodId;
    }

    public Airlock2FASettings getAirlock2faSettings() {
        return airlock2faSettings;
    }

    // The field has no initializer, and the AIRLOCK_2FA default is declared only in the
    // annotation. A builder call that leaves the id unset therefore gives a getter result of null.
    public String getAuthenticationMethodId() {
        return authenticationMethodId;
    }
}
