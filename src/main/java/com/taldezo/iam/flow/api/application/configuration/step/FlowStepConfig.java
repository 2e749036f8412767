/*
 * Defines the settings a flow step config can expose, each with a default meaning "not
 * configured": empty Optionals, an empty list or map, and no activation requirement.
 * Implementations override just the settings they support.
 */
package com.taldezo.iam.flow.api.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.flow.api.domain.model.step.FlowStepConfigId;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.plugin.framework.misc.config.properties.ConfigHashCodeBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Common interface of all flow step configurations (used both for top-level flow steps and for sub-flow steps).
 */
public interface FlowStepConfig {
	/**
	 * Property keys for the condition and tag settings.
	 */
	String
			SKIP_CONDITION_PROPERTY = "skipCondition",
			PRE_CONDITION_PROPERTY = "preCondition", TAGS_ON_SUCCESS_PROPERTY = "tagsOnSuccess";

	default Optional<FlowConditionConfig> getPreCondition() {
		return Optional.empty();
	}

	default Optional<FlowConditionConfig> getSkipCondition() {
		return Optional.empty();
	}

	default List<TagConfig> getTagsOnSuccess() {
		return Collections.emptyList();
	}

	/**
	 * Derives an ID from ConfigHashCodeBuilder's reflection-based hash of this object. A new ID is
	 * built on every call rather than cached.
	 */
	default FlowStepConfigId getConfigId() {
		return new FlowStepConfigId(ConfigHashCodeBuilder.reflectionHashCode(this));
	}

	default Optional<StepId> getStepId() {
		return Optional.empty();
	}

	default List<InteractiveGotoTarget> getInteractiveGotoTargets() {
		return Collections.emptyList();
	}

	default List<StepIdConfig> getInternalGotoTargets() {
		return Collections.emptyList();
	}

	default List<DynamicStepActivationConfig> getDynamicStepActivationConfigs() {
		return Collections.emptyList();
	}

	default List<ValueMapProviderConfig> getCustomResponseAttributes() {
		return Collections.emptyList();
	}

	default List<ValueMapProviderConfig> getCustomFailureResponseAttributes() {
		return Collections.emptyList();
	}

	/**
	 * False by default, so a step that does not override this never requires activation.
	 */
	default boolean requiresActivation() {
		return false;
	}

	default Map<String, StepIdConfig> getOnFailureGotos() {
		return Collections.emptyMap();
	}
}
