package com.taldezo.iam.authentication.domain.model.migration;

import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import jakarta.inject.Inject;

import lombok.Value;

/**
 * The target migration options for a specific user, extended with the current selectability information.
 */
@Value
public class SelectableMigrationOption {

	private final Option option;
	private final FlowCondition condition;

	@Inject
	public SelectableMigrationOption(Option option, FlowCondition condition) {
		this.option = option;
		this.condition = condition;
	}

	/**
	 * Evaluated on every call, so selectability follows the condition's current state rather than
	 * a value fixed at construction.
	 */
	public boolean isSelectable() {
		return condition.isFulfilled();
	}
}
