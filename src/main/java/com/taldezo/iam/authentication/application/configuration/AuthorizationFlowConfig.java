/*
 * Defines the plugin configuration for an authorization flow. It holds an ordered list of steps,
 * at least one of which is required, and an optional processors setting that defaults to
 * DefaultAuthorizationProcessorsConfig. The flow engine reads the steps as a FlowStepSequence,
 * which is rebuilt on every call. The processor list is taken straight from the configured
 * FlowProcessorsConfig. A static validator hook checks step-ID constraints when the configuration
 * is validated.
 */
package com.taldezo.iam.authentication.application.configuration;

import com.taldezo.iam.authentication.application.configuration.processor.DefaultAuthorizationProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence.FlowStepSequenceBuilder;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;

import static com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer.pluginBuilder;
import static lombok.AccessLevel.PUBLIC;

@Plugin(displayName = AuthorizationFlowConfig.AUTHORIZATION_FLOW_DISPLAY_NAME,
        description = "Configuration for an authorization flow.")
@Builder(access = PUBLIC)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)                                                                 // NOSONAR
@AllArgsConstructor(access = PUBLIC)
@Getter
public class AuthorizationFlowConfig implements FlowConfig {

	public static final String AUTHORIZATION_FLOW_DISPLAY_NAME = "Authorization Flow";

	/**
	 * Steps of this flow.
	 */
	@PluginListProperty(
			optional = false,
			description = "Steps of the flow.",
			minElements = 1)
	@Singular
	List<StepConfigForAuthorizationFlows> steps;

	/**
	 * Processors notified about the various stages of the flow.
	 */
	@PluginProperty(optional = true, defaultValue = DefaultAuthorizationProcessorsConfig.class,
			description = "Processors get notified about the various stages of the flow and offer hooks to plug in custom logic. These " +
					"processors ensure user validity during the authorization process.")
	FlowProcessorsConfig processors;

	@Override
	public FlowStepSequence getSteps() {
		// Builds a new sequence from the raw step list on each call, so changes to the sequence
		// never flow back into the field.
		return pluginBuilder(FlowStepSequenceBuilder.class)
				.steps(steps)
				.build();
	}

	@Override
	public List<FlowProcessorConfig> getProcessors() {
		// Relies on processors being populated, either explicitly or through the declared default
		// processors config.
		return processors.getProcessors();
	}

	@ConfigurationValidator
	static void validateFlowConstraints(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
			Environment validationEnvironment) throws ConfigurationException {

		// Any constraint violation found by the shared step-ID validators surfaces as a
		// ConfigurationException from this hook.
		new FlowStepIdConfigValidators(config, env, context, false, config).validateFlowConstraints();

	}

}
