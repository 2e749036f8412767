/*
 * Describes an option that, when chosen, runs its own list of steps under an optional condition.
 * Implementations supply the name, the steps and the condition. The two default methods derive the
 * domain Option from the name and wrap the steps in a new FlowStepSequence made by the plugin
 * builder.
 */
package com.taldezo.iam.flow.api.application.configuration.selection;

import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import java.util.List;

/** Common interface for option config when an option triggers execution of a subflow. */
public interface CommonSelectionOptionConfig {
	/**
	 * Property keys for the three configurable parts of an option.
	 */
	String CONDITION_PROPERTY = "condition";

	String OPTION_NAME_PROPERTY = "name";

	String STEPS_PROPERTY = "steps";

	String getName();

	List<? extends FlowStepConfig> getSteps();

	FlowConditionConfig getCondition();

	default Option getOption() {
		return Option.of(getName());
	}

	default FlowStepSequence getFlowStepSequence() {
		return PluginPropertyBuilderInitializer.pluginBuilder(FlowStepSequence.FlowStepSequenceBuilder.class)
				.steps(getSteps())
				.build();
	}
}
