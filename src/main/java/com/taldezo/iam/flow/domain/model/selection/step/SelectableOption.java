/*
 * Pairs a selection Option with a FlowCondition so a caller can ask whether that option may
 * currently be offered. It is registered as the logic for CommonSelectionOptionConfig and built by
 * injection with both values.
 */
package com.taldezo.iam.flow.domain.model.selection.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.CommonSelectionOptionConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import jakarta.inject.Inject;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@LogicForConfig(CommonSelectionOptionConfig.class)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Data
public final class SelectableOption {

	@Getter
	Option option;

	@Getter
	FlowCondition condition;

	@Inject
	public SelectableOption(Option option, FlowCondition condition) {
		this.option = option;
		this.condition = condition;
	}

	/**
	 * Asks the condition on every call rather than storing an answer at construction.
	 */
	public boolean isSelectable() {
		return condition.isFulfilled();
	}

}
