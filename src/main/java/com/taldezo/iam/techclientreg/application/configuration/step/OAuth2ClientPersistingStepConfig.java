/*
 * Configuration object for a non-interactive step in technical-client-registration flows that adds
 * a list of technical-client interceptor configurations to the common flow-step settings of the
 * base class. builder() hands out a Lombok builder that feeds the protected constructor, which
 * passes the shared settings to the base class and stores the list. The no-argument constructor
 * serves serialization, and @Getter exposes the list through getInterceptors().
 */
package com.taldezo.iam.techclientreg.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTechClientRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.techclient.api.application.configuration.TechnicalClientInterceptorConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Map;

/**
 * Configuration for {@link  OAuth2ClientPersistingStep}.
 */
@Plugin(description = "Step for persisting a registered OAuth 2.0 client.",
        displayName = "OAuth 2.0 Client Persisting Step")
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Getter
public class OAuth2ClientPersistingStepConfig extends AbstractFlowStepConfig implements StepConfigForTechClientRegFlows,
			     NonInteractiveStepConfig {

	/**
	 * The list is optional and may be null: the no-argument constructor and a builder that never
	 * sets interceptors both leave it unset, so readers of getInterceptors() must allow for that.
	 */
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginListProperty(displayName = "Technical Client Interceptors",
	                    description = "Defines interceptors that get notified upon changes on technical clients.",
	                    optional = true)
	private List<TechnicalClientInterceptorConfig> interceptors;

	/**
	 * The generated builder has one setter per parameter. interceptors comes last here and is the
	 * only value not forwarded to the base class.
	 */
	@Builder
	protected OAuth2ClientPersistingStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
	                                           List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos,
	                                           List<ValueMapProviderConfig> customResponseAttributes, List<ValueMapProviderConfig> customFailureResponseAttributes,
	                                           List<TechnicalClientInterceptorConfig> interceptors) {

		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess,
		      stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		// Stores the caller's list reference itself, with no copy or null check, so later changes
		// to that list show through the getter.
		this.interceptors = interceptors;
	}

	/**
	 * Creates a new builder for this class.
	 *
	 * @return A new builder instance.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static OAuth2ClientPersistingStepConfigBuilder builder() {
		// Lombok does not generate its own builder() when this method exists, so callers always
		// get this fresh, empty builder.
		return new OAuth2ClientPersistingStepConfigBuilder();
	}

	/**
	 * For serialization only.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public OAuth2ClientPersistingStepConfig() {
	}

}
