/*
 * Holds the configuration of the FIDO authentication step for authentication flows. Almost every
 * setting, the FIDO settings included, is handed to CommonFidoCheckingStepConfig through the
 * builder-backed constructor. This class adds only the annotated failure goto map and the plugin
 * metadata. That metadata labels the step, orders its property groups and ties its next actions to
 * FidoAuthenticationStepActions.Action. Instances come either from the generated builder or from
 * the no-argument constructor, which leaves every field at its default.
 */
package com.taldezo.iam.authentication.application.configuration.fido;

import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonFidoCheckingStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;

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
        displayName = "FIDO Authentication Step",
        description = """
                <p>Step to authenticate a user with a FIDO authenticator.</p>"""
)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
public final class FidoAuthenticationStepConfig extends CommonFidoCheckingStepConfig implements StepConfigForAuthenticationFlows {
    // Keys are error code strings such as the names in FidoAuthenticationStepErrors.Error, and
    // values are the step to jump to. The property is optional, so the map may be absent.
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
              <li><code>NO_VALID_TOKEN</code>: The user has no eligible FIDO credential registered.</li>
            </ul></p>
            """, optional = true)
    @GroupProperty(groupIdentifier = "Flow Control")
    private Map<String, StepIdConfig> onFailureGotos;

    // The constructor is private, so code outside Lombok's generated builder cannot call it. Any
    // value not set on the builder arrives as null, or false for requiresActivation, and stepId is
    // explicitly allowed to be null.
    @Builder
    private FidoAuthenticationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            FidoSettingsConfig fidoSettings, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // onFailureGotos goes to the superclass as well, so the superclass state and the field
        // below refer to the same map object.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, fidoSettings,
                interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes,
                customFailureResponseAttributes);
        // Stored again here so that the property annotations above apply to it and @Getter exposes
        // it from this class.
        this.onFailureGotos = onFailureGotos;
    }
}
