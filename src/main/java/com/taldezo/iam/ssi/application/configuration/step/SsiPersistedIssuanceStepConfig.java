/*
 * Plugin configuration for an SSI issuance step in authentication flows. It adds one setting to
 * the shared issuance settings of AbstractSsiIssuanceStepConfig: the repository configuration
 * where issued credentials are kept. The class annotations set the plugin groups, take the next
 * actions from SsiIssuanceStep.SsiIssuanceActions and restrict the step by license module. The
 * step can be created empty through @NoArgsConstructor or in code through the Lombok builder on
 * the package-private constructor, which passes everything except the repository to the
 * superclass.
 */
package com.taldezo.iam.ssi.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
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
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.ssi.application.configuration.SsiAttributeMapping;
import com.taldezo.iam.ssi.application.configuration.SsiServiceConfig;
import com.taldezo.iam.ssi.application.configuration.VerifiableCredentialsRepositoryConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStep;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * SSI issuance step for flows in which the user is known: the issued credential is stored for the user in the
 * configured Verifiable Credentials repository.
 */
@Plugin(displayName = "SSI Issuance Step",
      description = "Issues a verifiable credential to the wallet of the current user and stores it in the "
            + "'Verifiable Credentials Repository'. The attribute values of the credential are taken from the "
            + "configured value providers."
            + "<p><b>This feature is incubating. Please consult the documentation for more information.</b></p>")
@PluginLicenseRestriction(moduleAffiliation = "AirlockIAM")
@NextActions(SsiIssuanceStep.SsiIssuanceActions.class)
@Groups(openGroups = "Basic Settings",
      groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings" })
@Getter
@NoArgsConstructor
public final class SsiPersistedIssuanceStepConfig extends AbstractSsiIssuanceStepConfig
      implements StepConfigForAuthenticationFlows {

    // Required, and shown in the Basic Settings group, which is also the only group named in
    // openGroups.
    @PluginProperty(displayName = "Verifiable Credentials Repository",
          description = "The database repository in which the issued Verifiable Credentials are stored.",
          optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private VerifiableCredentialsRepositoryConfig vcRepositoryConfig;

    // The builder is generated from this constructor, so its setters follow this parameter list.
    // @Singular adds valueProvider and attributeMapping for single entries next to the list
    // setters, and stepId may be null.
    @Builder
    SsiPersistedIssuanceStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
          boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
          List<InteractiveGotoTargetConfig> interactiveGotoTargets,
          List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
          List<ValueMapProviderConfig> customResponseAttributes,
          List<ValueMapProviderConfig> customFailureResponseAttributes, SsiServiceConfig service,
          String credentialSchemaName, @Singular List<ValueMapProviderConfig> valueProviders,
          @Singular List<SsiAttributeMapping> attributeMappings,
          VerifiableCredentialsRepositoryConfig vcRepositoryConfig) {
        // The superclass receives the arguments in the order listed here. A new shared setting
        // therefore has to be added both to this signature and to this call.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
              dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes,
              service, credentialSchemaName, valueProviders, attributeMappings);
        // Only this value is stored by this class, and the class-level @Getter exposes it as
        // getVcRepositoryConfig.
        this.vcRepositoryConfig = vcRepositoryConfig;
    }
}
