/*
 * Holds the configuration of the FIDO passwordless authentication step for authentication flows.
 * Unlike FidoAuthenticationStepConfig, it extends AbstractInteractiveFlowStepConfig directly. It
 * therefore declares and stores the FIDO settings itself, while the remaining step settings,
 * onFailureGotos included, go to the superclass constructor. It reuses
 * FidoAuthenticationStepActions.Action as its next actions, so both FIDO authentication steps
 * advertise the same action set. Instances come from the private builder-backed constructor or
 * from the no-argument constructor, which leaves all fields at their defaults.
 */
package com.taldezo.iam.authentication.application.configuration.fido;

import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Getter
@NoArgsConstructor
@NextActions(FidoAuthenticationStepActions.Action.class)
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@Plugin(
        displayName = FidoPasswordlessAuthenticationStepConfig.FIDO_PASSWORDLESS_AUTHENTICATION_STEP_PLUGIN_NAME,
        description = """
                <p>Step to identify and authenticate a user with a FIDO authenticator.
                This step is passwordless meaning that the user is not required to input a username nor a password in a previous step.</p>
                <p>Passwordless authentication requires the use of resident key,
                where the key material is stored on the FIDO authenticator. This needs to be enforced at registration
                by ensuring that "Require Resident Key" in "FIDO Settings" is enabled.
                Please refer to the documentation for more details about the requirements of FIDO passwordless authentication.
                Furthermore, transports cannot be restricted in passwordless mode.</p>"""
)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
public final class FidoPasswordlessAuthenticationStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForAuthenticationFlows {
    // This must stay a static final String initialised with a literal, so that it remains a
    // compile-time constant usable in the @Plugin annotation above.
    public static final String FIDO_PASSWORDLESS_AUTHENTICATION_STEP_PLUGIN_NAME = "FIDO Passwordless Authentication Step";

    // This property is required, unlike onFailureGotos, and its globalPluginReference attribute
    // links it to the global entry named globalFidoSettings.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(
            displayName = "FIDO Settings",
            description = "Settings for FIDO.",
            optional = false,
            globalPluginReference = "globalFidoSettings"
    )
    private FidoSettingsConfig fidoSettings;

    // It plays the same role as in FidoAuthenticationStepConfig: error code keys map to target
    // steps. The listed codes match that step's list except that NO_VALID_TOKEN is not included.
    @PluginMapProperty(description = """
            <p>If the step fails (no retry) and a goto target for the error code is defined here, the flow does not fail
            and instead a "goto" to the specified target step is executed. Note that even when the "goto" is executed, any
            error codes that are considered a failed factor attempt will still increment the "failed attempts" counter,
            and may lead to the user being locked. Therefore, this may still result in a failed flow.</p>
            <p>This step can return the following error codes:
            <ul>
              <li><code>FIDO_AUTHENTICATION_FAILED</code>: The FIDO authentication failed for unspecified reasons (either in the browser/client or during server-side verification).</li>
              <li><code>FIDO_AUTHENTICATION_TIMEOUT</code>: The response from the browser/client has timed out.</li>
              <li><code>FIDO_AUTHENTICATION_ABORTED</code>: The authentication has been aborted in the browser/client.</li>
              <li><code>FIDO_AUTHENTICATION_NOT_ALLOWED</code>: The browser/client did not allow authentication with the given credentials.</li>
              <li><code>FIDO_WEB_AUTHN_NOT_AVAILABLE</code>: The client/browser is not capable of performing WebAuthn/FIDO authentication.</li>
            </ul></p>
            """, optional = true)
    @GroupProperty(groupIdentifier = "Flow Control")
    private Map<String, StepIdConfig> onFailureGotos;

    // Takes the same parameters in the same order as FidoAuthenticationStepConfig's constructor,
    // so builder calls for the two steps look alike. Any value not set on the builder arrives as
    // null, or false for requiresActivation.
    @Builder
    private FidoPasswordlessAuthenticationStepConfig(FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, FidoSettingsConfig fidoSettings,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // Ten of the eleven parameters go to the superclass. fidoSettings is left out of this call
        // and stored on this class below.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // Assigned after the super call, since Java requires that call to come first. The
        // generated getFidoSettings reads this field.
        this.fidoSettings = fidoSettings;
        // Holds the same map reference passed to the superclass, so the annotated property and the
        // superclass state share one map.
        this.onFailureGotos = onFailureGotos;
    }
}
