/*
 * Holds the configuration for an interactive step used in device activation by letter. It keeps an
 * Airlock2FASettings reference and an authentication method ID, which names the counter for failed
 * attempts of this step. @NextActions declares the nested status action and flow-binding action of
 * two domain step classes as the follow-up actions this step accepts. Shared interactive settings,
 * such as goto targets and dynamic activations, pass up to AbstractInteractiveFlowStepConfig.
 * Unlike the letter order step, the class is not final and its builder constructor is protected,
 * so subclasses can reuse both.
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

@Plugin(
        description = "This step can be used if an Airlock 2FA activation letter has previously been sent to the user. If 'Trusted Session Binding for Activation' is set to 'Only with Letter' or 'Always' in the 'Airlock 2FA Settings', this step is necessary for users to activate devices using activation letters. " +
                "Airlock IAM does not provide a UI for this step, since it is intended to be used by custom mobile apps. " +
                "The intended use-case is a mobile app to scan an activation letter and extract the activation code. " +
                "The activation code is sent to Airlock IAM, which will return a trusted session binding token. " +
                "The mobile app can then use the binding token together with the activation code, to complete the Airlock 2FA device activation. " +
                "If Airlock IAM does not receive a flow binding token from Futurae, it will return an empty response and the step will not fail. " +
                "<p>This step also provides a REST endpoint to poll the status of an activation.</p>",
        displayName = "Airlock 2FA Activation Trusted Session Binding Step"
)
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control"
        }
)
@NextActions({
        // Each entry is a nested action class of a domain step class. One comes from the
        // activation status step and one from the flow-binding step, so both kinds of follow-up
        // request are tied to this single configured step.
        Airlock2FAActivationStatusStep.Airlock2FAActivationStepAction.class,
        Airlock2FAActivationFlowBindingStep.Airlock2FAActivationFlowBindingNextAction.class
})
public class Airlock2faActivationTrustedSessionBindingStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForAuthenticationFlows, StepConfigForSelfServiceFlows {

    // Required and linked to the global plugin reference globalAirlock2FASettings, the same
    // reference the letter order step uses. Shown in the opened "Basic Settings" group.
    @PluginProperty(
            displayName = "Airlock 2FA Settings",
            description = "Settings of Airlock 2FA.",
            optional = false,
            globalPluginReference = "globalAirlock2FASettings"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FASettings airlock2faSettings;

    // Optional, at most TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH characters,
    // and AIRLOCK_2FA by default. Failed attempts are counted under this ID, so steps that check
    // different credentials need distinct values. For example, if two steps both used PASSWORD, a
    // success in one would reset the shared counter to 0 for the other; PASSWORD1 and PASSWORD2
    // keep separate counts.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true,
            displayName = "Authentication Method ID",
            description = "The identifier of the authentication method for this step. " +
                    "Since the authentication method is also the identifier for failed login attempts for this step, distinct identifiers must be chosen " +
                    "if multiple instances of the same step type are used to check different " +
                    "credentials (e.g., two password step instances check two different passwords)." +
                    "<p>" +
                    "Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. " +
                    "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2." +
                    "</p>" +
                    "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. " +
                    "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, as the \'PASSWORD\' counter can repeatedly be reset to 0 " +
                    "by performing a successful login on flow A." +
                    "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
            defaultValue = "AIRLOCK_2FA"
    )
    private String authenticationMethodId;

    // The ten leading arguments go to the interactive superclass in its parameter order, and a
    // reordering there would have to be mirrored here. The last two are stored without checks, so
    // a null authenticationMethodId set through the builder stays null; the AIRLOCK_2FA default is
    // declared only on the field annotation.
    @Builder
    protected Airlock2faActivationTrustedSessionBindingStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets, List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes, List<ValueMapProviderConfig> customFailureResponseAttributes, Airlock2FASettings airlock2faSettings, String authenticationMethodId) {
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.airlock2faSettings = airlock2faSettings;
        this.authenticationMethodId = authenticationMethodId;
    }

    // Returns the settings reference exactly as stored, null when the no-argument constructor was
    // used and nothing filled it.
    public Airlock2FASettings getAirlock2faSettings() {
        return airlock2faSettings;
    }

    // Gives the raw field value with no fallback to the AIRLOCK_2FA annotation default, so callers
    // may receive null when the ID was never set.
    public String getAuthenticationMethodId() {
        return authenticationMethodId;
    }
}
