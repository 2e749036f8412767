/*
 * Extends the common step config with two settings for interactive steps: goto targets the user
 * can pick while on this step, and steps that can be dynamically activated from it. The
 * constructor forwards the shared settings to AbstractFlowStepConfig and stores the two lists. The
 * interface getter for goto targets converts the target configs into domain targets.
 */
package com.taldezo.iam.flow.api.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nullable;

import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@NoArgsConstructor
public abstract class AbstractInteractiveFlowStepConfig extends AbstractFlowStepConfig {
	/**
	 * When configured, the list must hold at least one target; getInteractiveGotoTargets converts
	 * each entry.
	 */
	@PluginListProperty(
			description =
					"Manually selectable Goto targets. These are steps to which the user can chose to jump when this is the current flow step.",
			optional = true,
			minElements = 1)
	@GroupProperty(groupIdentifier = GOTO_GROUP)
	private List<InteractiveGotoTargetConfig> interactiveGotoTargets;
	/**
	 * Property key matching the interactiveGotoTargets field name.
	 */
	public static final String INTERACTIVE_GOTO_TARGETS_FIELD = "interactiveGotoTargets";

	@PluginListProperty(
			description = "Steps that can be dynamically activated while in this step.",
			optional = true,
			minElements = 1)
	@GroupProperty(groupIdentifier = GOTO_GROUP)
	private List<DynamicStepActivationConfig> dynamicStepActivations;
	/**
	 * Property key matching the dynamicStepActivations field name.
	 */
	public static final String DYNAMIC_STEP_ACTIVATIONS_FIELD = "dynamicStepActivations";

	protected AbstractInteractiveFlowStepConfig(FlowConditionConfig skipCondition,
			FlowConditionConfig preCondition,
			boolean requiresActivation,
			List<TagConfig> tagsOnSuccess,
			@Nullable StepIdConfig stepId,
			List<InteractiveGotoTargetConfig> interactiveGotoTargets,
			List<DynamicStepActivationConfig> dynamicStepActivations,
			Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes) {
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos,
				customResponseAttributes, customFailureResponseAttributes);
		this.interactiveGotoTargets = interactiveGotoTargets;
		this.dynamicStepActivations = dynamicStepActivations;
	}

	/**
	 * Builds a new list on each call by mapping every config to its InteractiveGotoTarget, keeping
	 * the configured order. The stored list must be non-null, since the stream is opened on it
	 * directly.
	 */
	@Override
	public List<InteractiveGotoTarget> getInteractiveGotoTargets() {
		return interactiveGotoTargets.stream().map(InteractiveGotoTargetConfig::getTarget).collect(Collectors.toList());
	}

	/**
	 * Returns the same stored list as getDynamicStepActivations, so either name reads the same
	 * data.
	 */
	@Override
	public List<DynamicStepActivationConfig> getDynamicStepActivationConfigs() {
		return dynamicStepActivations;
	}

	public List<DynamicStepActivationConfig> getDynamicStepActivations() {
		return dynamicStepActivations;
	}
}
