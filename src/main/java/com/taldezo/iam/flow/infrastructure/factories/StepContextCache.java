/*
 * Holds the context built for each step config, main and subflow, and offers two views.
 * mapToStepContexts returns contexts in the order of the given configs, with null for a config not
 * in the map; getOrderedStepContexts returns all contexts sorted by flow state id.
 */
package com.taldezo.iam.flow.infrastructure.factories;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.domain.model.statemachine.spring.StepContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class StepContextCache {

	private final Map<FlowStepConfig, StepContext> map;

	public List<StepContext> mapToStepContexts(final List<FlowStepConfig> configs) {
		return configs.stream().map(map::get).collect(Collectors.toList());
	}

	public List<StepContext> getOrderedStepContexts() {
		return map.values().stream()
				.sorted(Comparator.comparing(ctx -> ctx.getFlowState().getId()))
				.toList();
	}

	@SuppressFBWarnings(justification = "generated code")
	public StepContextCache(final Map<FlowStepConfig, StepContext> map) {
		this.map = map;
	}
}
