/*
 * Holds the settings for a flow step that identifies a user by username and also offers FIDO
 * passwordless sign-in, and exposes them as a licensed plugin whose properties are sorted into the
 * Basic Settings, Tags/Guards and Flow Control groups. The Lombok builder is the full constructor:
 * it hands the shared step and FIDO settings to the parent config and keeps the two tag lists and
 * the failure goto map here. The possible next actions are taken from the step's own action type.
 */
package com.taldezo.iam.authentication.application.configuration.identification;

import com.taldezo.iam.authentication.domain.model.identification.UserIdentifyingFidoStep;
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
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Configuration for a "User Identification with FIDO Authentication Step" step.
 */
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Plugin(displayName = UserIdentifyingFidoStepConfig.USER_FIDO_IDENTIFYING_STEP_PLUGIN_NAME,
        description = """
                <p>User identifying flow step with integrated FIDO authentication.</p>
                <p>This step identifies users only by their username, thus it should only be integrated into flows where
                either a trusted, authenticated entity acts on behalf of the user, or further authentication steps
                verify the user's identity.</p>
                <p>Additionally, this step directly integrates FIDO passwordless authentication by supporting Webauthn
                conditional UI. When accessing the page, the user is automatically presented with FIDO credential selection
                dialog if it is supported by the browser, and allows the user to authenticate directly.</p>
                <p><b>Caution:</b> This step allows user enumeration attacks. Such attacks cannot be prevented,
                even if "Prevent User-Enumeration" is enabled on the "Authentication Flow".</p>""")
@NextActions(UserIdentifyingFidoStep.UserIdentifyingFidoStepAction.class)
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@Getter
@NoArgsConstructor
public final class UserIdentifyingFidoStepConfig extends CommonFidoCheckingStepConfig implements StepConfigForAuthenticationFlows {

    // Used as the plugin's display name in the @Plugin annotation, so changing it changes the name
    // shown for this step.
    public static final String USER_FIDO_IDENTIFYING_STEP_PLUGIN_NAME = "User Identification with FIDO Authentication Step";

    // Always returns an empty immutable list, whatever was given to the builder's tagOnSuccess.
    // Tags for this step are set through the identification and FIDO lists below. Because this
    // method exists, Lombok's @Getter does not generate its own getter for the field of the same
    // name.
    @Override
    public List<TagConfig> getTagsOnSuccess() {
        return List.of();
    }


    // Granted only when the username identification succeeds. This is judged apart from the FIDO
    // outcome, so a user can receive these tags without the FIDO tags.
    @PluginListProperty(displayName = "Tags on User Identify Success",
            description = "This step grants these tags if and only if the user identification was successful.",
            optional = true)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private List<TagConfig> tagsOnUserIdentifySuccess;

    // Granted only after a FIDO authentication that has completed successfully. It is independent
    // of the identification tag list above.
    @PluginListProperty(displayName = "Tags on FIDO Auth Success",
            description = "This step grants these tags if and only if the FIDO authentication was completed successfully.",
            optional = true)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private List<TagConfig> tagsOnFidoAuthSuccess;

    // Maps an error code such as USER_NOT_FOUND to the step to jump to. Codes with no entry still
    // make the step fail. The same map is also passed to the parent constructor, and this copy
    // carries the plugin property annotations for the Flow Control group.
    @PluginMapProperty(optional = true,
            description = """
                    <p> If the step fails (no retry) and a goto target for the error code is defined here, the flow does not fail
                    and instead a "goto" to the specified target step is executed. Note that even when the "goto" is executed, any
                    error codes that are considered a failed factor attempt will still increment the "failed attempts" counter,
                    and may lead to the user being locked. Therefore, this may still result in a failed flow.</p>
                    <p>A typical application of this feature is switching to an alternative authentication factor step, if an external
                    service (e.g. Futurae server, SMS gateway) is not available (error code <code>EXTERNAL_SERVICE_UNAVAILABLE</code>
                    with "Strict Counting" disabled, which will not increment the "failed attempts" counter).
                    Other error codes can be found in the IAM REST documentation, in both the general "Error Codes" section and
                    in the documentation of specific endpoints.</p>
                    <p>This step can return the following error codes:
                    <ul>
                      <li><code>USER_NOT_FOUND</code>: The user with the specified identity cannot be found.</li>
                      <li><code>FIDO_AUTHENTICATION_FAILED</code>: The FIDO authentication failed for unspecified reasons (either in the browser/client or during server-side verification).</li>
                      <li><code>FIDO_AUTHENTICATION_TIMEOUT</code>: The response from the browser/client has timed out.</li>
                      <li><code>FIDO_AUTHENTICATION_ABORTED</code>: The authentication has been aborted in the browser/client.</li>
                      <li><code>FIDO_AUTHENTICATION_NOT_ALLOWED</code>: The browser/client did not allow authentication with the given credentials.</li>
                      <li><code>FIDO_WEB_AUTHN_NOT_AVAILABLE</code>: The client/browser is not capable of performing WebAuthn/FIDO authentication.</li>
                    </ul></p>
                    """)
    @GroupProperty(groupIdentifier = "Flow Control")
    private Map<String, StepIdConfig> onFailureGotos;

    private List<TagConfig> tagsOnSuccess;

    // Lists marked @Singular can be added to one element at a time. When none are added they are
    // built as empty immutable lists, never null. onFailureGotos, the custom response attribute
    // lists and fidoSettings have no @Singular, so they stay null when left unset, and stepId is
    // marked @Nullable.
    @Builder
    private UserIdentifyingFidoStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
            @Singular("tagsOnUserIdentifySuccess") List<TagConfig> tagsOnUserIdentifySuccess,
            @Singular("tagsOnFidoAuthSuccess") List<TagConfig> tagsOnFidoAuthSuccess, @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            @Singular List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, FidoSettingsConfig fidoSettings) {
        // The argument order here differs from this constructor's parameters: fidoSettings comes
        // right after stepId. Any change must match the parent constructor's order, or values of
        // the same type could be silently swapped.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, fidoSettings,
                interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes,
                customFailureResponseAttributes);
        // These two lists are kept only here and are not passed to the parent.
        this.tagsOnUserIdentifySuccess = tagsOnUserIdentifySuccess;
        this.tagsOnFidoAuthSuccess = tagsOnFidoAuthSuccess;
        // Stores the same map reference that was passed to super, so this field and the parent's
        // argument point to the same map.
        this.onFailureGotos = onFailureGotos;
    }

}
