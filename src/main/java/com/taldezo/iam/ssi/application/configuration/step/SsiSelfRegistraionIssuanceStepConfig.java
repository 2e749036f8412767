/*
 * Declares the plugin configuration of a credential issuance step that may only appear in user
 * self-registration flows, as the StepConfigForUserSelfRegFlows interface marks it. It carries the
 * options every step has (skip and pre conditions, activation, tags, goto targets, failure gotos,
 * custom response attributes) plus the SSI service, the credential schema name, the value
 * providers and the attribute mappings. The class adds no state or behaviour of its own: the
 * builder constructor hands everything to AbstractSsiIssuanceStepConfig. The annotations only
 * describe the step to the plugin framework, taking its next actions from
 * SsiIssuanceStep.SsiIssuanceActions and ordering its settings groups.
 */
package com.taldezo.iam.ssi.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.ssi.application.configuration.SsiAttributeMapping;
import com.taldezo.iam.ssi.application.configuration.SsiServiceConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStep;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * SSI issuance step for user self-registration flows. The user does not exist yet, so the issued credential is only
 * kept in the flow session; an insertion handler persists it once the user is created.
 */
@Plugin(displayName = "SSI Self-Registration Issuance Step",
      description = "Issues a verifiable credential to the wallet of the user being registered. The attribute values "
            + "of the credential are taken from the configured value providers. The ID of the issued credential is "
            + "kept in the flow session, to be persisted after the user has been created."
            + "<p><b>This feature is incubating. Please consult the documentation for more information.</b></p>")
@PluginLicenseRestriction(moduleAffiliation = "AirlockIAM")
@NextActions(SsiIssuanceStep.SsiIssuanceActions.class)
@Groups(openGroups = "Basic Settings",
      groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings" })
@NoArgsConstructor
public final class SsiSelfRegistraionIssuanceStepConfig extends AbstractSsiIssuanceStepConfig
      implements StepConfigForUserSelfRegFlows {

    // Lombok builds the builder from this constructor. The two @Singular lists get add-one methods
    // (valueProvider, attributeMapping) and come out empty, never null, when nothing was added.
    // The other lists and the map have no @Singular, so they stay null if the builder never sets
    // them.
    @Builder
    SsiSelfRegistraionIssuanceStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
          boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
          List<InteractiveGotoTargetConfig> interactiveGotoTargets,
          List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
          List<ValueMapProviderConfig> customResponseAttributes,
          List<ValueMapProviderConfig> customFailureResponseAttributes, SsiServiceConfig service,
          String credentialSchemaName, @Singular List<ValueMapProviderConfig> valueProviders,
          @Singular List<SsiAttributeMapping> attributeMappings) {
        // Arguments go to the superclass by position; several neighbours share a type (the two
        // custom attribute lists and valueProviders are all List<ValueMapProviderConfig>), so
        // swapping them would still compile.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
              dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes,
              service, credentialSchemaName, valueProviders, attributeMappings);
    }
}
