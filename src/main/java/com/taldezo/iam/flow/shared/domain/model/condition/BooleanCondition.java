/*
 * Turns a Boolean from an injected value provider into the condition result, with a configured
 * fallback for a missing value.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.BooleanConditionConfig;

import jakarta.inject.Inject;

@LogicForConfig(BooleanConditionConfig.class)
public class BooleanCondition implements FlowCondition {

	private final BooleanConditionConfig config;
	private final ValueProvider<Boolean> valueProvider;

	@Inject
	public BooleanCondition(BooleanConditionConfig config, ValueProvider<Boolean> valueProvider) {

		this.config = config;
		this.valueProvider = valueProvider;
	}

	@Override
	public boolean isFulfilled() {

		Boolean providedValue = valueProvider.getValue();
		if (providedValue == null) {
			// A null value has no truth value of its own, so the config decides whether an absent
			// value counts as fulfilled.
			return config.isFulfilledIfValueIsNull();
		}
		// Auto-unboxing is safe here because null was handled above.
		return providedValue;
	}

	@Override
	public String displayName() {
		return "Boolean Value Provider Condition";
	}
}
