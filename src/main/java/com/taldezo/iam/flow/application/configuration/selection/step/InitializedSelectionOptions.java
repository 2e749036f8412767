/*
 * Builds a lookup from each selectable option to the flow step sequence it runs, taken from a
 * selection step config, plus an optional fallback flow stored under the reserved fallback option.
 * The factory fills a mutable map and passes it to the constructor, which wraps it read-only.
 * Callers then read the option set or resolve an option to its subflow.
 */
package com.taldezo.iam.flow.application.configuration.selection.step;

import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.application.configuration.selection.CommonSelectionStepConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A collection of initialized selection subflows keyed by {@link Option}.
 */
public final class InitializedSelectionOptions {

	/**
	 * A key-set view of the constructor's map, so it stays in step with the keys of
	 * subflowsByOption.
	 */
	private final Set<Option> optionSet;
	private final Map<Option, FlowStepSequence> subflowsByOption;

	public InitializedSelectionOptions(Map<Option, FlowStepSequence> optionsMap) {
		this.optionSet = optionsMap.keySet();
		this.subflowsByOption = Collections.unmodifiableMap(optionsMap);
	}

	public static InitializedSelectionOptions createInitializedOptions(CommonSelectionStepConfig config) {

		Map<Option, FlowStepSequence> options = new HashMap<>();
		config.getAvailableOptions().forEach(option -> options.put(option.getOption(), option.getFlowStepSequence()));
		if (config.hasFallbackFlow()) {
			// Added after the configured options, so a configured option with the fallback name
			// would be replaced; SelectionStepConfigValidator rejects that name.
			options.put(Option.FALLBACK_OPTION, new FlowStepSequence(config.getFallbackFlow()));
		}

		return new InitializedSelectionOptions(options);
	}

	public FlowStepSequence getSubFlowForOption(Option option) {
		// An option with no subflow throws a NullPointerException naming the option instead of
		// returning null.
		return Objects.requireNonNull(subflowsByOption.get(option), "unknown selection option: " + option);
	}

	@SuppressFBWarnings(justification = "generated code")
	public Set<Option> getOptionSet() {
		return optionSet;
	}
}
