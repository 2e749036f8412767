/*
 * Abstract configuration for an interactive flow step that issues an SSI credential, holding the
 * SSI service, the credential schema name, the value providers and the attribute mappings. The
 * annotations put these settings into named groups in a fixed order, with "Basic Settings" open,
 * and declare the step's next actions through SsiIssuanceStep.SsiIssuanceActions. The full
 * constructor passes the common flow-step settings to the superclass and stores the four SSI
 * settings, which the getters then return unchanged.
 */
package com.taldezo.iam.ssi.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.ssi.application.configuration.SsiAttributeMapping;
import com.taldezo.iam.ssi.application.configuration.SsiServiceConfig;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStep;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Restricts use of this step to the "AirlockIAM" module affiliation.
 */
@PluginLicenseRestriction(moduleAffiliation = "AirlockIAM")
@NextActions(SsiIssuanceStep.SsiIssuanceActions.class)
@Groups(openGroups = "Basic Settings",
      groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings" })
public abstract class AbstractSsiIssuanceStepConfig extends AbstractInteractiveFlowStepConfig {

    // Required setting (optional = false) naming the service the step issues through.
    @PluginProperty(description = "The SSI service to be used by this step.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private SsiServiceConfig service;

    // Required free-text schema identifier; the example value shows it may contain spaces.
    @StringProperty(description = "Identifier of the schema for issuing the credential.",
          displayName = "Credential Schema Name", exampleValues = { "Person with Age Check" }, optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String credentialSchemaName;

    // Order matters: if provider A yields key "age" = "30" and a later provider B yields "age" =
    // "31", the mappings see "31".
    @PluginListProperty(description = """
          Value Provider for issuing credentials. All value map providers are applied in the sequence they are configured.
          If the same key is defined multiple times the latter overwrites the previous values.
          The value providers are used in 'Attribute Mappings' to define the attribute values.""", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<ValueMapProviderConfig> valueProviders;

    // Each mapping links one schema attribute to a provider key, and the value it resolves to must
    // be a non-null string.
    @PluginListProperty(description = """
          <p>Specifies the correspondences between all attribute names of the schema and the keys used for obtaining the value from the 'Value Providers'.
          All values must be string values. Non-string values (e.g. a birthdate) can be transformed to strings by using value providers suited to the task.</p>
          <p>Note that for each attribute, a non-null value must be provided by a value provider, or else the step fails.</p>""",
          optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<SsiAttributeMapping> attributeMappings;

    // Keeps the given references as they are, with no copying or null checks, so the caller's
    // lists become this object's state.
    protected AbstractSsiIssuanceStepConfig(
          FlowConditionConfig skipCondition,
          FlowConditionConfig preCondition,
          boolean requiresActivation,
          List<TagConfig> tagsOnSuccess,
          @Nullable StepIdConfig stepId,
          List<InteractiveGotoTargetConfig> interactiveGotoTargets,
          List<DynamicStepActivationConfig> dynamicStepActivations,
          Map<String, StepIdConfig> onFailureGotos,
          List<ValueMapProviderConfig> customResponseAttributes,
          List<ValueMapProviderConfig> customFailureResponseAttributes,
          SsiServiceConfig service,
          String credentialSchemaName,
          List<ValueMapProviderConfig> valueProviders,
          List<SsiAttributeMapping> attributeMappings) {
        // The first ten arguments go to the superclass in the same order they are declared, so
        // adding a parameter here means keeping that order aligned.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
              dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.service = service;
        this.credentialSchemaName = credentialSchemaName;
        this.valueProviders = valueProviders;
        this.attributeMappings = attributeMappings;
    }

    // Like the other getters, returns the stored reference and not a copy.
    public SsiServiceConfig getService() {
        return service;
    }

    public String getCredentialSchemaName() {
        return credentialSchemaName;
    }

    // Changes made to the returned list change this configuration.
    public List<ValueMapProviderConfig> getValueProviders() {
        return valueProviders;
    }

    public List<SsiAttributeMapping> getAttributeMappings() {
        return attributeMappings;
    }

    // Sets no SSI fields, so all four getters return null until something assigns them.
    @SuppressFBWarnings(justification = "generated code")
    public AbstractSsiIssuanceStepConfig() {
        super();
    }

}
