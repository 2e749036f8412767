/*
 * Defines a public self-service flow as a plugin configuration: annotated fields hold the flow ID,
 * the step list, restrictions, processors, username transformers and a flag for the next
 * authentication flow. Getters hand these values to the flow engine through FlowConfig and
 * FlowUserNameTransformerConfig, unwrapping the container configs for processors and restrictions
 * and wrapping the steps in a FlowStepSequence. Two static methods marked as configuration
 * validators check the raw PluginConfiguration rather than the typed fields. One runs the shared
 * step checks. The other rejects a Flow Continuation Step that defers token consumption unless a
 * separate token consumption step is also present.
 */
package com.taldezo.iam.publicselfservice.application.configuration.flow;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepPluginConfiguration;
import com.taldezo.iam.flow.shared.application.configuration.FlowUserNameTransformerConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.publicselfservice.api.application.configuration.PublicSelfServiceRestrictionConfig;
import com.taldezo.iam.publicselfservice.application.configuration.processors.DefaultPublicSelfServiceProcessorsConfig;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.PublicSelfServiceRestrictionsConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.FlowContinuationStepConfig;
import com.taldezo.iam.publicselfservice.application.configuration.steps.FlowContinuationTokenConsumptionStepConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Configuration for a flow performed by anonymous users.
 */
@Plugin(
	displayName = PublicSelfServiceFlowConfig.PUBLIC_SELF_SERVICE_FLOW_DISPLAY_NAME,
	description = "Configuration for a public self-service flow."
)
@Groups(
	groupSequence = {
		"Basic Settings",
		"Advanced Settings"
	},
	openGroups = { "Basic Settings" }
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PublicSelfServiceFlowConfig implements FlowConfig, FlowUserNameTransformerConfig {
	// Kept as a compile-time constant because the @Plugin annotation uses it as its displayName.
	public static final String PUBLIC_SELF_SERVICE_FLOW_DISPLAY_NAME = "Public Self-Service Flow";

	// Required, because getFlowId dereferences it without a null check.
	@PluginProperty(
		displayName = "Flow ID",
		description = "Unique ID for this flow, which is used for selecting or referencing a flow.",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private FlowIdConfig flowId;

	// Equals the name of the flowId field, so the property can be referred to by name.
	public static final String FLOW_ID_PROPERTY = "flowId";

	// With minElements = 1 the step sequence is never empty, and @Singular gives the builder a
	// method that adds one step at a time.
	@PluginListProperty(
		description = "Steps of the flow.",
		optional = false,
		minElements = 1
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	@Singular
	private List<StepConfigForPublicSelfServiceFlows> steps;

	// Required, because getRestrictions unwraps it without a null check.
	@PluginProperty(
		description = "Restrictions to define which users are allowed to perform this public self-service. "
			+ "These restrictions are checked for each step of the flow. "
			+ "Typically, it is also possible to configure whether feedback to the user is enabled or not (user enumeration protection).",
		optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private PublicSelfServiceRestrictionsConfig restrictions;

	// When it is not configured, DefaultPublicSelfServiceProcessorsConfig is used, so
	// getProcessors can still unwrap a container.
	@PluginProperty(
		description = "Processors are notified at various stages of the flow and offer hooks for custom logic.",
		optional = true,
		defaultValue = DefaultPublicSelfServiceProcessorsConfig.class
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private FlowProcessorsConfig processors;

	// Equals the name of the processors field.
	public static final String PROCESSORS_PROPERTY = "processors";

	// Optional, and applied in list order when chained, as the description states.
	@PluginListProperty(
		description = "Username transformers may transform the provided username into the single unique user ID required for the flow.<br />" //
			+ "The transformation of a username takes place in the first step before the user is loaded. "
			+ "Note that username transformers have no effect on the propagated username value. "
			+ "Transformers can be chained, i.e. a first transformer could normalize the original name, "
			+ "where the next transformer looks up the normalized name in a database for potential transformation matches.<br />"
			+ "In contrary to the above description of chaining, a transformer can also signal that it already found the final user ID and the chain must stop after it.<br/>"
			+ "For further details please refer to the documentation of the username transformer plugins.",
		optional = true
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	@Singular
	private List<UsernameTransformer> usernameTransformers;

	// Defaults to false, so nothing is propagated to the next authentication flow unless it is
	// enabled.
	@BooleanProperty(
		description = "<p>If enabled, the next authentication flow after completing this public self-service "
			+ "flow will be initialized with the user identity and tags from the public self-service flow. "
			+ "By combining this feature with authentication flows where steps can be skipped based on tags from public self-service, "
			+ "a non-interactive authentication after completed public self-service can be achieved.</p>"
			+ "<p>Information is propagated only if a user has been identified in the public flow.</p>",
		optional = true,
		defaultValue = "false"
	)
	@GroupProperty(groupIdentifier = "Advanced Settings")
	private boolean initializeNextAuthFlow;

	// Returns the whole FlowIdConfig, whereas getFlowId returns only the FlowId inside it.
	public FlowIdConfig getId() {
		return this.flowId;
	}

	@Override
	public FlowId getFlowId() {
		return getId().getId();
	}

	// Builds a new FlowStepSequence from the configured step list on every call, through the
	// plugin builder initializer rather than a plain builder.
	public FlowStepSequence getSteps() {
		return PluginPropertyBuilderInitializer.pluginBuilder(FlowStepSequence.FlowStepSequenceBuilder.class)
			.steps(this.steps)
			.build();
	}

	// Delegates to the processors container, so processors must be non-null when this is called.
	public List<FlowProcessorConfig> getProcessors() {
		return this.processors.getProcessors();
	}

	// Delegates to the restrictions container, which must be non-null.
	public List<PublicSelfServiceRestrictionConfig> getRestrictions() {
		return this.restrictions.getRestrictions();
	}

	@Override
	public List<UsernameTransformer> getUsernameTransformers() {
		return this.usernameTransformers;
	}

	public boolean isInitializeNextAuthFlow() {
		return this.initializeNextAuthFlow;
	}

	// Runs the shared flow-step checks on the raw configuration. The validation environment
	// parameter is ignored, which the suppression of the unused-parameter rule covers.
	@ConfigurationValidator
	/* package */ @SuppressWarnings("java:S1172")
	static void validateFlowConstraints(final PluginConfiguration config,
															ConfigurationEnvironment env,
															ConfigurationContext context,
															@SuppressWarnings("unused") final Environment validationEnvironment)
		throws ConfigurationException {
		new FlowStepIdConfigValidators(config, env, context, true, config).validateFlowConstraints();
	}

	// Rejects a configuration in which some Flow Continuation Step evaluates consumesToken to
	// false while no Flow Continuation Token Consumption Step exists. For example, the steps
	// [Continuation(consumesToken=false), Other] fail, adding a token consumption step makes them
	// pass, and consumesToken=true passes on its own.
	@ConfigurationValidator
	/* package */ @SuppressWarnings("java:S1172")
	static void validateFlowContinuationConstraints(final PluginConfiguration config,
																	   ConfigurationEnvironment env,
																	   ConfigurationContext context,
																	   @SuppressWarnings("unused") final Environment validationEnvironment)
		throws ConfigurationException {
		// Steps are read from the raw plugin configuration, because the typed fields are not
		// available while validation runs.
		List<FlowStepPluginConfiguration> flowSteps = FlowStepIdConfigValidators.findAllFlowSteps(config, env, context);
		if (containsFlowContinuationStepWithDelayedTokenConsumption(flowSteps, env, context) && !containsFlowContinuationTokenConsumptionStep(flowSteps)) {
			// The violation is attached to the "steps" property, so it is reported on the step
			// list as a whole.
			throw new PropertyConstraintViolationException("steps", config, env, context, String.format("If a %s is defined with %s disabled, a separate %s is required.",
				LogUtil.quote("Flow Continuation Step"),
				LogUtil.quote("Immediate Token Consumption"),
				LogUtil.quote("Flow Continuation Token Consumption Step")
			));
		}
	}

	// Returns false if the list is empty or contains no Flow Continuation Step.
	private static boolean containsFlowContinuationStepWithDelayedTokenConsumption(List<FlowStepPluginConfiguration> flowSteps, ConfigurationEnvironment env, ConfigurationContext context) {
		List<FlowStepPluginConfiguration> flowContinuationSteps = flowSteps.stream()
			.filter(step -> step.isOfType(FlowContinuationStepConfig.class))
			.toList();
		return flowContinuationSteps.stream().anyMatch(step -> delayedTokenConsumptionActivated(step, env, context));
	}

	private static boolean delayedTokenConsumptionActivated(FlowStepPluginConfiguration flowContinuationStep, ConfigurationEnvironment env, ConfigurationContext context) {
		// Uses the effective value of consumesToken for the given environment and context, so a
		// delay means that value is false.
		return !flowContinuationStep.getEffectiveBooleanProperty("consumesToken", env, context);
	}

	// Only checks that such a step exists somewhere in the list; its position relative to the
	// continuation step is not checked.
	private static boolean containsFlowContinuationTokenConsumptionStep(List<FlowStepPluginConfiguration> flowSteps) {
		return flowSteps.stream().anyMatch(step -> step.isOfType(FlowContinuationTokenConsumptionStepConfig.class));
	}

}
