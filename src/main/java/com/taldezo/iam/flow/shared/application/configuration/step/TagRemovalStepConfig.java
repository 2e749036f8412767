/*
 * Describes the settings of a non-interactive flow step that removes a configured list of tags
 * from the flow session. The StepConfigFor interfaces it implements mark it as usable in seven
 * kinds of flow. Instances come either from the no-args constructor, which leaves tagsToBeRemoved
 * null, or from the Lombok builder. The builder forwards the shared step settings to
 * AbstractFlowStepConfig and keeps only the tag list here, and Lombok generates getters for both
 * fields.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTechClientRegFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static lombok.AccessLevel.PRIVATE;

/**
 * The annotation values group the editable properties: Basic Settings is listed as open, and the
 * sequence fixes the order of the three groups.
 */
@Plugin(description = "A flow step to remove tags from the current session.")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
@Getter
public final class TagRemovalStepConfig extends AbstractFlowStepConfig
		implements StepConfigForAuthorizationFlows, StepConfigForAuthenticationFlows,
		StepConfigForUserSelfRegFlows, StepConfigForPublicSelfServiceFlows, StepConfigForTechClientRegFlows,
		StepConfigForTransactionApprovalFlows, StepConfigForSelfServiceFlows, NonInteractiveStepConfig {

	// Declared mandatory with at least one element, but the builder constructor stores whatever
	// list it receives, including null or an empty list, so this class does not check these
	// limits.
	@PluginListProperty(description = "The tags, which will be removed from the flow-session. In case a tag which"
			+ " should be removed is not present in the session, nothing happens.",
			optional = false, minElements = 1)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private List<TagConfig> tagsToBeRemoved;

	// Initialized at declaration, so it is empty whichever constructor runs; being final, it can
	// never hold another map, and the generated getter returns this empty map.
	private final Map<String, StepIdConfig> onFailureGotos = Collections.emptyMap();

	// Used by the builder; onFailureGotos is always the empty map for this step.
	@Builder
	TagRemovalStepConfig(List<TagConfig> tagsToBeRemoved,
			FlowConditionConfig skipCondition, FlowConditionConfig preCondition, boolean requiresActivation,
			List<TagConfig> tagsOnSuccess, final @Nullable StepIdConfig stepId,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes) {
		// The empty map is passed here instead of a constructor parameter, so the generated
		// builder has no onFailureGotos setter at all.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId,
				Collections.emptyMap(), customResponseAttributes, customFailureResponseAttributes);
		this.tagsToBeRemoved = tagsToBeRemoved;
	}
}
