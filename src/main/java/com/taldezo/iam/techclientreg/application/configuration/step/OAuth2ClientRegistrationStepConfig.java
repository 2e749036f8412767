/*
 * Configuration object for the OAuth 2.0 dynamic client registration step in
 * technical-client-registration flows; it holds only the common flow-step settings of the base
 * class and declares no fields of its own. The annotations give its license module affiliation and
 * editor group order, and @NextActions ties it to RegistrationStepAction of the step class.
 * Instances are made through builder() and the Lombok builder generated from the protected
 * constructor, or through the no-argument constructor used for serialization.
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
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.techclientreg.domain.model.step.OAuth2ClientRegistrationStep;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;

import java.util.List;
import java.util.Map;

/**
 * Configuration for {@link  OAuth2ClientRegistrationStep}.
 */
@Plugin(
      description = "Step for registering an OAuth 2.0 client (Dynamic Client Registration). "
                    + "<p>The step uses the properties from the \"Dynamic Client Registration\" settings "
                    + "of the Loginapp's \"OAuth 2.0/OIDC Authorization Server\" plugin.</p>",
      displayName = "OAuth 2.0 Client Registration Step"
)
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Groups(openGroups = "Basic Settings", groupSequence = {
      "Basic Settings", "Tags/Guards", "Flow Control"}
)
@NextActions(OAuth2ClientRegistrationStep.RegistrationStepAction.class)
public class OAuth2ClientRegistrationStepConfig extends AbstractFlowStepConfig implements StepConfigForTechClientRegFlows,
                                                                                          NonInteractiveStepConfig {

	// Every parameter goes straight to the base class, so the builder offers exactly the base
	// settings; with no state of its own, the class has nothing for a @Getter to expose.
	@Builder
	protected OAuth2ClientRegistrationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
	                                             List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos,
	                                             List<ValueMapProviderConfig> customResponseAttributes, List<ValueMapProviderConfig> customFailureResponseAttributes) {

		// Arguments go to the base class in the same order they are declared here, and stepId may
		// be null.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess,
		      stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
	}

	/**
	 * Creates a new builder for this class.
	 *
	 * @return A new builder instance.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static OAuth2ClientRegistrationStepConfigBuilder builder() {
		// A new builder starts with all values at their Java defaults, so build() without setters
		// yields null lists, conditions and stepId and requiresActivation false.
		return new OAuth2ClientRegistrationStepConfigBuilder();
	}

	/**
	 * For serialization only.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public OAuth2ClientRegistrationStepConfig() {
	}

}
