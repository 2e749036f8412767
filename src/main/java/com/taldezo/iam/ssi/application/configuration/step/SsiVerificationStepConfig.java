/*
 * Holds the settings for a step that verifies a user through an SSI service: the service to use, a
 * proof schema name and at least one claim entry, along with the generic interactive-step settings
 * inherited from the parent class. The plugin annotations supply admin UI text, property grouping
 * and the allowed next actions. The marker interfaces make the step selectable in authentication,
 * user self-registration and both kinds of self-service flows. Instances come from the no-argument
 * constructor, which leaves the three own fields null, or from the Lombok builder, which passes
 * the shared settings to the superclass and then sets the three own fields.
 */
package com.taldezo.iam.ssi.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.ssi.application.configuration.SsiClaimConfig;
import com.taldezo.iam.ssi.application.configuration.SsiServiceConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiVerificationStep;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Lists the four property groups in display order with only "Basic Settings" opened at first, and
 * ties the step's possible outcomes to the action set declared on the runtime step class.
 */
@Plugin(
        displayName = "SSI Verification Step",
        description = "The SSI verification step stores all verified attributes in the flow session, from which they can be read using the 'SSI Verification Data Provider'."
                + "<p>The authentication step, passwordless authentication step, and verification step all use the same UI. If translations need to differentiate between them,"
                + "\n use <a href='https://docs.vendor.example/iam/latest/index/1642782415579.html'>customization with the design kit</a>."
                + "</p><p><b>This feature is incubating. Please consult the documentation for more information.</b></p>")
@PluginLicenseRestriction(moduleAffiliation = "AirlockIAM")
@NextActions(SsiVerificationStep.SsiVerificationActions.class)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"}
)
@Getter
@NoArgsConstructor
public final class SsiVerificationStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows,
                StepConfigForUserSelfRegFlows,
                StepConfigForPublicSelfServiceFlows,
                StepConfigForSelfServiceFlows {

    // Marked non-optional, so a configuration must name a service; Lombok generates only a getter
    // for this and the other two fields, never a setter.
    @PluginProperty(description = "The SSI service to be used by this step.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SsiServiceConfig service;

    // Required name of a proof schema that has to exist already on the chosen service, since that
    // schema decides which attributes the holder is asked to present.
    @StringProperty(
            displayName = "Proof Schema Name",
            description =
                    "<p>Restricts credential to this proof schema name.</p>\n" +
                            "<p>This schema name must exist on the configured service. The proof schema defines which attributes are requested from the user, see\n" +
                            "<a href='https://docs.procivis.ch/core/proof-schema-management'>Procivis Documentation</a> for more information.</p>",
            exampleValues = "Example Customer",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String proofSchemaName;

    // Each entry stands for one verifiable credential, so two entries request data from two
    // separate credentials; the property definition asks for at least one entry.
    @PluginListProperty(
            description = "The list of claims to be requested from the holder. Each item in the list specifies the attributes and predicates to be obtained from a single verifiable credential.",
            minElements = 1,
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<SsiClaimConfig> claims;

    // Lombok makes a public static builder() for this package-private constructor; @Singular adds
    // a claim(...) method for single entries next to claims(...) for whole collections, and passes
    // an unmodifiable list, empty when no claim was added, rather than null.
    @Builder
    SsiVerificationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, SsiServiceConfig service,
            @Singular List<SsiClaimConfig> claims, String proofSchemaName) {
        // Java requires the parent constructor call first, and the ten inherited settings must
        // follow the order of the parent's parameter list.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.service = service;
        // With the builder this is the list Lombok assembled from the claim adders, not one owned
        // by the caller.
        this.claims = claims;
        this.proofSchemaName = proofSchemaName;
    }

}
