/*
 * Configures a selection step for public self-service flows. It holds the options offered to the
 * user, the flag for selecting a lone option automatically, an optional fallback sub-flow and an
 * optional repository that remembers the last choice. Values arrive either through the plugin
 * configuration framework, via the no-args constructor and the annotated fields, or through the
 * Lombok builder. Two static validators check option names and require a step ID when the
 * last-selection repository is set. After activation the options are processed into an
 * InitializedSelectionOptions object, which getOptions and getSubFlowForOption read, so those two
 * only work once activation has happened.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.SelectionStep;
import com.taldezo.iam.flow.application.configuration.selection.CommonSelectionStepConfig;
import com.taldezo.iam.flow.application.configuration.selection.step.InitializedSelectionOptions;
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionStepConfigValidator;
import com.taldezo.iam.flow.shared.application.configuration.selection.LastSelectionRepositoryConfig;
import com.taldezo.iam.flow.shared.application.configuration.selection.SelectionStepLastSelectionValidator;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.publicselfservice.application.configuration.selection.SelectionOptionConfigForPublicSelfServiceFlows;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Lets the user select between different subflows depending on configurable options.<br>
 * Note that most selection conditions can only work once the user's identity is verified to exist, i.e. after an
 * identity verification step has successfully been completed.
 */
@Plugin(
        description = "<p>Selection between different subflows depending on configurable options.</p>" +
                "<p>Note that most selection conditions can only work once the user's identity "
                + "is verified to exist, i.e. after an identity verification step has successfully been completed.</p>",
        displayName = "Selection Step for Public Self-Service")
@NoArgsConstructor
@Groups(openGroups = "Basic Settings",
        groupSequence = {
        "Basic Settings",
        "Tags/Guards",
        "Flow Control"})
@NextActions(SelectionStep.SelectionStepActions.class)
public final class SelectionStepConfigForPublicSelfServiceFlows extends AbstractInteractiveFlowStepConfig implements
        CommonSelectionStepConfig, StepConfigForPublicSelfServiceFlows {

    // The annotation requires at least one option when the step is set up through the plugin
    // framework, but the builder constructor does no such check and stores whatever list it is
    // given, including an empty one.
    @PluginListProperty(
            description =
                    "All available options for this selection. For each option, a condition can be configured"
                            + " that determines if it is available in a specific situation and for a particular user."
                            + " If no option is available and a \"Fallback Flow\" is configured, it is executed,"
                            + " otherwise the step fails. "
                            + "If exactly one option is available, it could be selected automatically (see \"Auto Select"
                            + " One Option\" flag). "
                            + "If more than one option is available, the user is asked to interactively select one.",
            optional = false,
            minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private List<SelectionOptionConfigForPublicSelfServiceFlows> availableOptions;

    // The default of true applies only to plugin configuration; a builder that never sets this
    // flag leaves it false, since the constructor receives a primitive boolean.
    @BooleanProperty(
            description =
                    "If only one option is available, it is selected automatically. " +
                            "Disable this setting to always present a choice to the user, even if there is only" +
                            " one option.",
            optional = true, defaultValue = "true")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private boolean autoSelectOnlyOption;

    // Optional as a whole, but when present it must hold at least one step; the builder fills it
    // one step at a time through fallbackFlowStep.
    @PluginListProperty(
            description =
                    "Fallback flow that is executed if none of the other options are available."
                            + " If no fallback flow is configured and no option is fulfilled, the selection fails."
                            + " To do nothing as a fallback, a flow with a \"No Operation Step\" can be configured.",
            minElements = 1,
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private List<FlowStepConfig> fallbackFlow;

    // Has no Lombok getter; callers read it through getLastSelectionRepositoryConfig, which wraps
    // the possibly null value in an Optional.
    @PluginProperty(description =
            "A repository which persists the last selection for this step."
                    + " If this repository is configured, a step ID is mandatory"
                    + " as the selection is identified by the step ID among other things."
                    + " This also means, that the last selection is lost if the step ID is altered.",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LastSelectionRepositoryConfig lastSelectionRepository;

    // Holds the property name of the repository field above as a string.
    private static final String LAST_SELECTION_REPOSITORY_FIELD = "lastSelectionRepository";

    // Fixed to an immutable empty list, so this step never adds tags on success, whether it is
    // built by the framework or by the builder.
    private final List<TagConfig> tagsOnSuccess = List.of();

    // Stays null until initializeProcessedConfig runs; it is not a configured property and is
    // never set by either constructor.
    private InitializedSelectionOptions initializedOptions;

    // Overrides the base class accessor so the fixed empty list above is always returned.
    @Override
    public List<TagConfig> getTagsOnSuccess() {
        return tagsOnSuccess;
    }

    // Called by the plugin framework during validation and delegates the option name check,
    // passing on every argument except the Environment.
    @ConfigurationValidator
    static void validateOptionNames(PluginConfiguration pc, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv)
            throws PropertyConfigurationException {
        SelectionStepConfigValidator.validateOptionNames(pc, env, context);
    }

    // Package-private builder entry point. The @Singular lists get adder methods for single
    // elements, and the builder hands this constructor an immutable list, which is empty when
    // nothing was added.
    @Builder
    SelectionStepConfigForPublicSelfServiceFlows(@Singular List<SelectionOptionConfigForPublicSelfServiceFlows> availableOptions,
                                                 boolean autoSelectOnlyOption,
                                                 LastSelectionRepositoryConfig lastSelectionRepository,
                                                 @Singular("fallbackFlowStep") List<FlowStepConfig> fallbackFlow,
                                                 FlowConditionConfig skipCondition,
                                                 FlowConditionConfig preCondition,
                                                 boolean requiresActivation, @Nullable StepIdConfig stepId,
                                                 @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                                                 List<DynamicStepActivationConfig> dynamicStepActivations,
                                                 Map<String, StepIdConfig> onFailureGotos,
                                                 List<ValueMapProviderConfig> customResponseAttributes,
                                                 List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // The fourth argument to the base constructor is always an empty list, so the builder
        // offers no way to set that value for this step type.
        super(skipCondition, preCondition, requiresActivation, List.of(),
                stepId, interactiveGotoTargets, dynamicStepActivations, onFailureGotos, customResponseAttributes,
                customFailureResponseAttributes);
        this.availableOptions = availableOptions;
        this.autoSelectOnlyOption = autoSelectOnlyOption;
        this.lastSelectionRepository = lastSelectionRepository;
        this.fallbackFlow = fallbackFlow;
    }

    // A step ID is required whenever a last-selection repository is configured, because the stored
    // selection is identified partly by the step ID; changing the ID later loses the stored
    // selection.
    @ConfigurationValidator
    public static void validate(PluginConfiguration config,
            ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws ConfigurationException {
        SelectionStepLastSelectionValidator.validateStepIdConfiguredIfLastSelectionUsed(config, env, context);
    }

    // Runs once the configuration is activated and builds the option set and the per-option
    // sub-flows from this object's current fields. Any field change after activation is not
    // reflected until this runs again.
    @AfterConfigActivation
    void initializeProcessedConfig() {
        this.initializedOptions = InitializedSelectionOptions.createInitializedOptions(this);
    }

    // Returns the prebuilt set without recomputing it; calling this before the activation hook
    // throws a NullPointerException because initializedOptions is still null.
    @Override
    public Set<Option> getOptions() {
        return initializedOptions.getOptionSet();
    }

    @Override
    public FlowStepSequence getSubFlowForOption(Option option) {
        return initializedOptions.getSubFlowForOption(option);
    }

    // Returns an empty Optional when no repository was configured, letting callers skip persisting
    // the selection without a null check.
    public Optional<LastSelectionRepositoryConfig> getLastSelectionRepositoryConfig() {
        return Optional.ofNullable(lastSelectionRepository);
    }

}
