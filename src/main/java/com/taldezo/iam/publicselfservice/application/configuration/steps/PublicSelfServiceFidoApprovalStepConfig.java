/*
 * Configuration for a public self-service flow step that approves an operation with FIDO, built on
 * the shared FIDO checking step configuration. Values arrive either through the public no-argument
 * constructor or through the Lombok builder, whose private constructor passes every setting to the
 * superclass. The map from error code to goto step is passed up to the superclass and also kept in
 * a local field, so it can carry its own property annotations and getter.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.fido.FidoApprovalStepActions;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonFidoCheckingStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The plugin metadata sorts the editable properties into three sections in the given order, with
 * only "Basic Settings" expanded at first. It also names the next-action type the step can report
 * and ties the step's availability to the "FIDO" license module.
 */
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Plugin(
        displayName = "FIDO Public Self-Service Approval Step",
        description = "<p>Step to approve an operation with FIDO.</p>"
                + "<p>Note that unlike identity verification steps, approval steps require an existing user and "
                + "cannot prevent username enumeration (no stealth mode). It is therefore important that approval "
                + "steps are only used <em>after</em> an identity verification step.</p>"
                + "<p>FIDO approval does not allow verification of the data via a separate channel. If this additional "
                + "level of security is required, use Airlock 2FA, Cronto or mTAN approval.</p>"
)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control" }
)
@NextActions(FidoApprovalStepActions.Action.class)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
public final class PublicSelfServiceFidoApprovalStepConfig extends CommonFidoCheckingStepConfig implements StepConfigForPublicSelfServiceFlows {

    // Keys are the error codes listed in the description and values are the target steps. The
    // property is optional, so the map is null when it is left unset through either constructor.
    // Placing it in "Flow Control" keeps it apart from the basic FIDO settings.
    @PluginMapProperty(
            optional = true,
            description = "<p>If the step fails (no retry) and a goto target for the error code is defined here, the flow does not fail\n"
                    + "and instead a \"goto\" to the specified target step is executed. Note that even when the \"goto\" is executed, any\n"
                    + "error codes that are considered a failed factor attempt will still increment the \"failed attempts\" counter,\n"
                    + "and may lead to the user being locked. Therefore, this may still result in a failed flow.</p>\n"
                    + "<p>This step can return the following error codes:\n"
                    + "<ul>\n"
                    + " <li><code>FIDO_APPROVAL_FAILED</code>: The FIDO approval failed for unspecified reasons (either in the browser/client or during server-side verification).</li>\n"
                    + " <li><code>FIDO_APPROVAL_TIMEOUT</code>: The response from the browser/client has timed out.</li>\n"
                    + " <li><code>FIDO_APPROVAL_ABORTED</code>: The approval has been aborted in the browser/client.</li>\n"
                    + " <li><code>FIDO_APPROVAL_NOT_ALLOWED</code>: The browser/client did not allow approval with the given credentials.</li>\n"
                    + " <li><code>FIDO_WEB_AUTHN_NOT_AVAILABLE</code>: The browser/client is not capable of performing WebAuthn/FIDO approval.</li>\n"
                    + " <li><code>NO_VALID_TOKEN</code>: The user has no eligible FIDO credential registered.</li>\n"
                    + "</ul></p>\n"
    )
    @GroupProperty(groupIdentifier = "Flow Control")
    private Map<String, StepIdConfig> onFailureGotos;

    // Lombok builds a builder from this private constructor, with one setter per parameter.
    // Parameters left unset stay null, or false for requiresActivation, and stepId is explicitly
    // allowed to be null.
    @Builder
    private PublicSelfServiceFidoApprovalStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            FidoSettingsConfig fidoSettings, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // Every parameter is forwarded in the order the superclass expects. Swapping two
        // neighbours of the same type, such as skipCondition and preCondition or the two
        // response-attribute lists, would still compile but would mix up the settings.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, fidoSettings,
                interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes,
                customFailureResponseAttributes);
        // This is assigned after super so that the field read by this class's generated getter
        // holds the same map the builder was given. Without it, the annotated property would stay
        // null on built instances.
        this.onFailureGotos = onFailureGotos;
    }
}
