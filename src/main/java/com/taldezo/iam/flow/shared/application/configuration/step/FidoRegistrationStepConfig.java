/*
 * Configuration for a flow step that registers a new credential on a FIDO authenticator, usable in
 * both self-service and authentication flows. Class-level annotations limit the step to the FIDO
 * module license and fix the order of its property groups. They also tie its possible next actions
 * to the action type nested in FidoRegistrationStep. Instances come either from the Lombok
 * builder, which passes the common step settings to AbstractInteractiveFlowStepConfig, or from the
 * empty constructor.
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
import com.taldezo.iam.flow.shared.domain.model.fido.FidoRegistrationStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Map;

/**
 * Only "Basic Settings" is listed as open. The other two groups follow it in the declared
 * sequence.
 */
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Plugin(displayName = "FIDO Registration Step", description = "<p>Step to register a new credential on a FIDO authenticator.</p>")
@Groups(
    openGroups = "Basic Settings",
    groupSequence = {
            "Basic Settings",
            "Tags/Guards",
            "Flow Control"
    }
)
@NextActions(FidoRegistrationStep.FidoRegistrationStepAction.class)
public final class FidoRegistrationStepConfig extends AbstractInteractiveFlowStepConfig implements StepConfigForSelfServiceFlows, StepConfigForAuthenticationFlows {

    // Marked non-optional and pointing at the global plugin reference "globalFidoSettings", so a
    // step can reuse a shared FIDO settings entry rather than define its own.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(displayName = "FIDO Settings", description = "Settings for FIDO.", optional = false, globalPluginReference = "globalFidoSettings")
    private FidoSettingsConfig fidoSettings;

    // Keyed by the error codes listed in the description, each mapped to the step to jump to.
    // Being optional, the map may be absent or empty, in which case a failure is not redirected by
    // this setting.
    @Getter
    @GroupProperty(groupIdentifier = "Flow Control")
    @PluginMapProperty(description =
            "<p>If the step fails (no retry) and a goto target for the error code is defined here, the flow does not fail\n" +
            "and instead a \"goto\" to the specified target step is executed. Note that even when the \"goto\" is executed, any\n" +
            "error codes that are considered a failed factor attempt will still increment the \"failed attempts\" counter,\n" +
            "and may lead to the user being locked. Therefore, this may still result in a failed flow.</p>\n" +
            "<p>This step can return the following error codes:\n" +
            "<ul>\n" +
            "  <li><code>FIDO_REGISTRATION_FAILED</code>: The FIDO registration failed for unspecified reasons (either in the browser/client or during server-side verification).</li>\n" +
            "  <li><code>FIDO_REGISTRATION_TIMEOUT</code>: The response from the browser/client has timed out.</li>\n" +
            "  <li><code>FIDO_REGISTRATION_ABORTED</code>: The registration has been aborted in the browser/client.</li>\n" +
            "  <li><code>FIDO_REGISTRATION_NOT_ALLOWED</code>: The browser/client did not allow registration with the given parameters.</li>\n" +
            "  <li><code>FIDO_REGISTRATION_NOT_POSSIBLE</code>: The selected credential could not be registered.</li>\n" +
            "  <li><code>FIDO_WEB_AUTHN_NOT_AVAILABLE</code>: The client/browser is not capable of performing WebAuthn/FIDO registration.</li>\n" +
            "</ul></p>\n",
            optional = true)
    private Map<String, StepIdConfig> onFailureGotos;

    // Lombok generates a builder with one method per parameter. Any parameter not set on the
    // builder arrives as null, or as false for requiresActivation. stepId alone is marked
    // nullable.
    @Builder
    private FidoRegistrationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
                                       List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
                                       List<InteractiveGotoTargetConfig> interactiveGotoTargets, List<DynamicStepActivationConfig> dynamicStepActivations,
                                       Map<String, StepIdConfig> onFailureGotos,
                                       List<ValueMapProviderConfig> customResponseAttributes,
                                       List<ValueMapProviderConfig> customFailureResponseAttributes,
        FidoSettingsConfig fidoSettings) {
        // Java requires the superclass call first. The same onFailureGotos map goes to the
        // superclass here and is also kept in this class's own field below.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.fidoSettings = fidoSettings;
        // The Lombok getter on this field returns this reference, so it matches what the builder
        // was given.
        this.onFailureGotos = onFailureGotos;
    }

    // Leaves fidoSettings and onFailureGotos null and relies on the superclass no-argument
    // constructor for the inherited settings.
    @SuppressFBWarnings(justification = "generated code")
    public FidoRegistrationStepConfig() {}

}
