/*
 * Builds the StepContextCache for a flow by walking the configured steps and, recursively, the
 * steps of every selection subflow in option-name order. Each config gets one StepContext holding
 * the config, a provider for its step logic, a provider for its condition checker and a flow state
 * derived from both.
 */
package com.taldezo.iam.flow.infrastructure.factories;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.infrastructure.provider.CachingDelegationProvider;
import com.taldezo.iam.flow.api.application.configuration.selection.SelectionFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.FlowStateFactory;
import com.taldezo.iam.flow.domain.model.statemachine.spring.StepContext;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionChecker;
import com.taldezo.iam.flow.domain.model.step.FlowStepConditionCheckerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates flow step contexts.
 */
public final class StepContextFactory {
	private final PluginConfigToLogic configToLogic;
	private final FlowStepConditionCheckerFactory conditionCheckerFactory;
	private final FlowStateFactory stateFactory = new FlowStateFactory();

	/**
	 * Constructor.
	 *
	 * @param configToLogic           Converter from a configured step to a runtime logic
	 * @param conditionCheckerFactory Creates a {@link FlowStepConditionChecker}
	 */
	@Inject
	public StepContextFactory(final PluginConfigToLogic configToLogic, final FlowStepConditionCheckerFactory conditionCheckerFactory) {
		this.configToLogic = configToLogic;
		this.conditionCheckerFactory = conditionCheckerFactory;
	}

	StepContextCache createStepContextCache(final List<FlowStepConfig> steps) {
		return new StepContextCache(createMap(steps));
	}

	private Map<FlowStepConfig, StepContext> createMap(final List<FlowStepConfig> steps) {
		// Identity keys give two distinct but equal config objects their own contexts and states,
		// and match lookups by the same instances in SpringStateMachineFactory.
		final Map<FlowStepConfig, StepContext> map = new IdentityHashMap<>();

		for (final FlowStepConfig step : steps) {
			map.put(step, stepContext(step));
			if (step instanceof final SelectionFlowStepConfig selectionStep) {
				// Recursing here covers selections nested inside subflows at any depth.
				map.putAll(createMap(subflowSteps(selectionStep)));
			}
		}

		return map;
	}

	private static List<FlowStepConfig> subflowSteps(final SelectionFlowStepConfig step) {
		return sortedOptions(step).stream()
				.map(step::getSubFlowForOption)
				.flatMap(seq -> seq.getSteps().stream())
				.toList();
	}

	private StepContext stepContext(final FlowStepConfig config) {
		// The step logic is obtained through a supplier wrapped by CachingDelegationProvider, not
		// fetched directly here; the raw cast fits the result to Provider<FlowStep>.
		final Provider<FlowStep> step = (Provider) CachingDelegationProvider.of(() -> (FlowStep) configToLogic.getLogic(config));
		final Provider<FlowStepConditionChecker> conditionChecker = (Provider) CachingDelegationProvider.of(() -> conditionCheckerFactory.createCheckerForConfig(config));
		return StepContext.builder()
				.config(config)
				.step(step)
				.flowState(stateFactory.flowState(step, config))
				.conditionChecker(conditionChecker)
				.build();
	}

	/**
	 * Used both here and in SpringStateMachineFactory, so subflows are collected and wired in the
	 * same name order.
	 */
	static List<Option> sortedOptions(final SelectionFlowStepConfig selectionStepConfig) {
		return selectionStepConfig.getOptions().stream()
				.sorted(Comparator.comparing(Option::getName))
				.toList();
	}

}
