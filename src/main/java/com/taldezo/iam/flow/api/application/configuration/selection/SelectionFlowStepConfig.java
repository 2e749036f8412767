/*
 * Step config that offers a set of options and maps the selected one to the sub-flow it runs.
 * AVAILABLE_OPTIONS_PROPERTY names the property holding the option configs.
 */
package com.taldezo.iam.flow.api.application.configuration.selection;

import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;

import java.util.List;
import java.util.Set;

public interface SelectionFlowStepConfig extends FlowStepConfig {
	String AVAILABLE_OPTIONS_PROPERTY = "availableOptions";

	List<? extends CommonSelectionOptionConfig> getAvailableOptions();

	Set<Option> getOptions();

	FlowStepSequence getSubFlowForOption(Option selectedOption);
}
