/*
 * Describes the settings of an interactive flow step in which the user edits a configured list of
 * user data items, usable in self-service, authentication and authorization flows. The item list
 * is held here, while the shared interactive settings, including goto targets, dynamic activations
 * and failure gotos, pass through the builder constructor to AbstractInteractiveFlowStepConfig. A
 * static validator reads the effective item list by its property name and runs two checks on it
 * through one EditableItemNamesValidator.
 */
package com.taldezo.iam.flow.shared.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.validation.EditableItemNamesValidator;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Map;

import static lombok.AccessLevel.PRIVATE;

/**
 * The description warns that edits only take effect if an Apply Changes Step follows in the same
 * flow, the display name comes from the constant below, and the next actions come from
 * CommonDataEditStepConfig.
 */
@Plugin(description = "<p>Flow step for editing user data.</p>"
		+ "<p>Note that for the changes made in this step to take effect, an \"Apply Changes Step\" must be configured "
		+ "after it in the same flow. If not, the user data changes made in this step are lost.</p>",
		displayName = UserDataEditStepConfig.USER_DATA_EDIT_STEP_DISPLAY_NAME)
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@PluginLicenseRestriction(moduleAffiliation = "UserProfileSelfService")
@NextActions(CommonDataEditStepConfig.DefaultNextDataEditActionCodes.class)
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
@Getter
public final class UserDataEditStepConfig extends AbstractInteractiveFlowStepConfig
		implements CommonDataEditStepConfig,
			StepConfigForSelfServiceFlows, StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows {

	// Public compile-time constant, so the @Plugin annotation above can use it as its display
	// name.
	public static final String USER_DATA_EDIT_STEP_DISPLAY_NAME = "User Data Edit Step";

	// Declared mandatory with at least one element; the constructor does not check this.
	@GroupProperty(groupIdentifier = "Basic Settings")
	@PluginListProperty(description = "Defines the items that can be edited in this step.",
			displayName = "Editable Items", optional = false, minElements = 1)
	private List<SelfServiceItemDefinitionConfig> userDataItems;

	// Matches the name of the userDataItems field and is the key the validator uses to read that
	// list, so the two must change together.
	public static final String USER_DATA_ITEMS_PROPERTY_NAME = "userDataItems";

	@ConfigurationValidator
	public static void validateDataItems(final PluginConfiguration config, final ConfigurationEnvironment env,
			final ConfigurationContext context, final Environment validationEnvironment) throws ConfigurationException {
		final List<PluginConfiguration> itemConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(config,
				USER_DATA_ITEMS_PROPERTY_NAME, env, context);

		// Both checks below share this one validator, built over the same configuration, property
		// name, item list, context and environment.
		EditableItemNamesValidator validator = new EditableItemNamesValidator(config,
				USER_DATA_ITEMS_PROPERTY_NAME, itemConfigs, context, env);

		validator.validateItemNames();

		// Runs only after validateItemNames returns normally; a ConfigurationException from either
		// check propagates out of validateDataItems.
		validator.validateMaxOneMtanNumberAndLabel();
	}

	// With @Singular, the builder offers tagOnSuccess, interactiveGotoTarget and userDataItem
	// methods that add one element at a time, and it turns those lists into empty immutable lists
	// when nothing is added; the other lists stay null if unset.
	@Builder
	private UserDataEditStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
			boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
			@Nullable StepIdConfig stepId, @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
			List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
			List<ValueMapProviderConfig> customResponseAttributes,
			List<ValueMapProviderConfig> customFailureResponseAttributes,
			@Singular List<SelfServiceItemDefinitionConfig> userDataItems) {
		// The onFailureGotos map is forwarded as given, so it is null when the builder never set
		// it.
		super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
				dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
		// Never null when built through the builder, because @Singular supplies an empty list if
		// no item was added.
		this.userDataItems = userDataItems;
	}
}
