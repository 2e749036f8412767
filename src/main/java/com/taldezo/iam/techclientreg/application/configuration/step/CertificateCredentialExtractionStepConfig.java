/*
 * Configuration object for a non-interactive step in technical-client-registration flows that adds
 * one boolean flag to the common flow-step settings held by the base class. Instances come from
 * builder(), whose Lombok-generated builder collects the constructor arguments and calls the
 * protected constructor, or from the public no-argument constructor used for serialization. The
 * constructor passes the shared settings to the base class and keeps only the flag, which Lombok's
 * @Getter exposes as isCertificateRequired().
 */
package com.taldezo.iam.techclientreg.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTechClientRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Map;

/**
 * Configuration for {@link  CertificateCredentialExtractionStep}.
 */
@Plugin(description = "Step for extracting a client certificate from the request.")
@Groups(openGroups = "Basic Settings", groupSequence = {
      "Basic Settings", "Tags/Guards", "Flow Control"}
)
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Getter
public class CertificateCredentialExtractionStepConfig extends AbstractFlowStepConfig
      implements StepConfigForTechClientRegFlows, NonInteractiveStepConfig {
	// Being a primitive, the flag can never be null. Both the no-argument constructor and a
	// builder call that skips this setter leave it false, because defaultValue is annotation
	// metadata and no Java code here assigns true.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@BooleanProperty(
	      defaultValue = "true",
	      optional = true,
	      description = "If enabled, the client certificate is always required. "
	                    + "If it is required but missing, the step fails. In all other cases it succeeds."
	)
	private boolean certificateRequired; // NOSONAR - The getter is implemented in the Lombok annotation anyway.

	// Lombok builds CertificateCredentialExtractionStepConfigBuilder from these parameters, with
	// one setter per name, so builder callers set values by name. Direct callers must follow this
	// order, where certificateRequired sits between tagsOnSuccess and stepId.
	@Builder
	protected CertificateCredentialExtractionStepConfig(FlowConditionConfig skipCondition,
	                                                    FlowConditionConfig preCondition,
	                                                    boolean requiresActivation,
	                                                    List<TagConfig> tagsOnSuccess,
	                                                    boolean certificateRequired,
	                                                    @Nullable StepIdConfig stepId,
	                                                    Map<String, StepIdConfig> onFailureGotos,
	                                                    List<ValueMapProviderConfig> customResponseAttributes,
	                                                    List<ValueMapProviderConfig> customFailureResponseAttributes) {

		// The base class receives the eight shared settings in its own order, without
		// certificateRequired, and stepId may be null here.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess,
		      stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		this.certificateRequired = certificateRequired;
	}

	/**
	 * Creates a new builder for this class.
	 *
	 * @return A new builder instance.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static CertificateCredentialExtractionStepConfigBuilder builder() {
		// A new builder starts with every value at its Java default, so build() without setters
		// gives false flags and null lists, conditions and stepId.
		return new CertificateCredentialExtractionStepConfigBuilder();
	}

	/**
	 * For serialization only.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public CertificateCredentialExtractionStepConfig() {
	}

}
