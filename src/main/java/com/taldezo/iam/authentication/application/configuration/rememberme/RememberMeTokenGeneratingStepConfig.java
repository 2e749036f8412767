/*
 * Holds the settings of a non-interactive authentication-flow step that, according to its plugin
 * description, issues a Remember-Me token as a response cookie. The plugin annotations describe
 * how the step is offered for configuration and place its one own property in the Flow Control
 * group. Instances come either from the no-argument constructor or from the Lombok builder. The
 * builder passes the shared step settings to AbstractFlowStepConfig and also keeps its own copy of
 * the activation flag, which requiresActivation() returns.
 */
package com.taldezo.iam.authentication.application.configuration.rememberme;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * The group sequence fixes the order of the four property groups, and only Basic Settings is
 * listed as open.
 */
@Plugin(
		description = "<p>Step that generates a 'Remember-Me' token and adds it to the response as cookie.</p><p>In most use cases this step must be activated by the end-user and configured accordingly." +
		              " If the step does not have to be activated, valid Remember-Me cookies are issued automatically. Depending on their usage, this may impose a security risk.</p>",
		displayName = "Remember-Me Token Generating Step"
)
@Groups(openGroups = "Basic Settings", groupSequence = { "Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings" })
@NoArgsConstructor(force = true)
public class RememberMeTokenGeneratingStepConfig extends AbstractFlowStepConfig implements NonInteractiveStepConfig, StepConfigForAuthenticationFlows {

	// The declared default is true, so the token is issued only after an earlier step has
	// activated this one; false lets valid cookies be issued without activation, which the plugin
	// description warns may be a security risk.
	@GroupProperty(
			groupIdentifier = "Flow Control"
	)
	@BooleanProperty(
			description = "By default the token is only generated if the step has been dynamically activated from a previous step.",
			optional = true,
			defaultValue = "true"
	)
	private boolean requiresActivation;

	// Lombok turns each parameter into a builder setter; a builder call that never sets
	// requiresActivation passes the primitive default false, not the annotation's true.
	@Builder
	protected RememberMeTokenGeneratingStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId, Map<String, StepIdConfig> onFailureGotos, List<ValueMapProviderConfig> customResponseAttributes,
	                                                     List<ValueMapProviderConfig> customFailureResponseAttributes,
	                                                     List<InteractiveGotoTargetConfig> interactiveGotoTargets, List<DynamicStepActivationConfig> dynamicStepActivations, String authenticationMethodId) {
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		// The flag goes both to the base class and into this field; requiresActivation() reads
		// only this copy, so the two agree only because both are set here.
		this.requiresActivation = requiresActivation;
	}

	public boolean requiresActivation() {
		return requiresActivation;
	}
}
