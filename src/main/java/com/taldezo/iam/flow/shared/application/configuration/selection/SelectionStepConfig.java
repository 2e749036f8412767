/*
 * Configures a step that lets a user choose one of several options, each leading to its own
 * subflow, with an optional fallback flow and an optional store of the last choice. Instances come
 * either from the plugin framework through the no-argument constructor or from the Lombok builder
 * constructor, which hands the inherited step settings to AbstractInteractiveFlowStepConfig with
 * success tags fixed empty. Two static validators delegate configuration checks to helper classes.
 * After activation, initializeProcessedConfig derives an InitializedSelectionOptions from this
 * object, and getOptions and getSubFlowForOption read only that derived state, so they rely on
 * activation having run first.
 */
package com.taldezo.iam.flow.shared.application.configuration.selection;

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
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionOptionConfig;
import com.taldezo.iam.flow.application.configuration.selection.step.SelectionStepConfigValidator;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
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

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

@Plugin(
        description = "Selection between different subflows depending on configurable options.",
        displayName = "Selection Step")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@NextActions(SelectionStep.SelectionStepActions.class)
@NoArgsConstructor
public final class SelectionStepConfig extends AbstractInteractiveFlowStepConfig
        implements CommonSelectionStepConfig,
        StepConfigForAuthenticationFlows,
        StepConfigForAuthorizationFlows,
        StepConfigForTransactionApprovalFlows {

    // Raw option configs; the option set and subflows used at runtime are derived from this list
    // in initializeProcessedConfig rather than read from it directly.
    @PluginListProperty(
            description =
                    "All available options for this selection. For each option, a condition can be configured that"
                            + " determines if it is available in a specific situation and for a particular user. If no option is"
                            + " available and a \"Fallback Flow\" is configured, it is executed, otherwise the step fails. If exactly"
                            + " one option is available, it could be selected automatically (see \"Auto Select One Option\" flag)."
                            + " If more than one option is available, the user is asked to interactively select one.",
            optional = false,
            minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private List<SelectionOptionConfig> availableOptions;

    // Framework-loaded configs default to true, but the builder leaves this false unless
    // autoSelectOnlyOption(true) is called.
    @BooleanProperty(
            description =
                    "If only one option is available, it is selected automatically."
                            + " Disable this setting to always present a choice to the user, even if there is only one option.",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private boolean autoSelectOnlyOption;

    // Through the builder, @Singular turns an unset fallback into an empty list rather than null,
    // so callers should check for emptiness as well as null.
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

    // Null when not configured; it is exposed only through getLastSelectionRepositoryConfig, which
    // wraps it in an Optional, since no Lombok getter is generated for it.
    @PluginProperty(
            description = LastSelectionRepositoryConfig.LAST_SELECTION_REPOSITORY_DESCRIPTION,
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LastSelectionRepositoryConfig lastSelectionRepository;

    // Must match the lastSelectionRepository field name; keep the two in step when renaming.
    public static final String LAST_SELECTION_REPOSITORY_FIELD = "lastSelectionRepository";

    // not available for a selection step
    private final List<TagConfig> tagsOnSuccess = Collections.emptyList();

    // Derived state, null until initializeProcessedConfig runs; neither constructor sets it.
    private InitializedSelectionOptions initializededOptions;


    // Returns Collections.emptyList(), which is immutable, so adding to the result throws
    // UnsupportedOperationException.
    public List<TagConfig> getTagsOnSuccess() {
        return Collections.emptyList();
    }

    // Package-private validator that hands option-name checks to SelectionStepConfigValidator and
    // propagates any PropertyConfigurationException it raises.
    @ConfigurationValidator
    static void validateOptionNames(
            PluginConfiguration config,
            ConfigurationEnvironment configurationEnvironment,
            ConfigurationContext configurationContext,
            Environment validationEnvironment)
            throws PropertyConfigurationException {
        SelectionStepConfigValidator.validateOptionNames(config, configurationEnvironment, configurationContext);
    }

    // Lombok builder constructor; @Singular yields builder methods availableOption and
    // fallbackFlowStep for single items plus immutable lists, while non-singular lists such as
    // dynamicStepActivations stay null when unset.
    @Builder
    SelectionStepConfig(
            @Singular List<SelectionOptionConfig> availableOptions,
            boolean autoSelectOnlyOption,
            @Singular("fallbackFlowStep") List<FlowStepConfig> fallbackFlow,
            LastSelectionRepositoryConfig lastSelectionRepository,
            FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes) {
        // Inherited settings go to the superclass first, as Java requires, with an empty tag list
        // in place of success tags.
        super(
                skipCondition,
                preCondition,
                requiresActivation,
                List.of(), // tagsOnSuccess not available for a selection step
                stepId,
                interactiveGotoTargets,
                dynamicStepActivations,
                onFailureGotos,
                customResponseAttributes,
                customFailureResponseAttributes);
        // Only the four selection-specific fields are stored here; initializededOptions stays null
        // until activation.
        this.availableOptions = availableOptions;
        this.autoSelectOnlyOption = autoSelectOnlyOption;
        this.fallbackFlow = fallbackFlow;
        this.lastSelectionRepository = lastSelectionRepository;
    }

    // Public validator that delegates the check tying a configured last-selection repository to a
    // step ID, as the repository description requires.
    @ConfigurationValidator
    public static void validate(
            PluginConfiguration config,
            ConfigurationEnvironment configurationEnvironment,
            ConfigurationContext configurationContext,
            Environment validationEnvironment)
            throws ConfigurationException {
        SelectionStepLastSelectionValidator.validateStepIdConfiguredIfLastSelectionUsed(
                config, configurationEnvironment, configurationContext);
    }

    // Runs after the configuration is activated and must precede any call to getOptions or
    // getSubFlowForOption.
    @AfterConfigActivation
    void initializeProcessedConfig() {
        // Builds the derived options from this whole object, so all fields must already hold their
        // final values.
        this.initializededOptions = InitializedSelectionOptions.createInitializedOptions(this);
    }

    public Set<Option> getOptions() {
        // Throws NullPointerException if called before initializeProcessedConfig has run.
        return initializededOptions.getOptionSet();
    }

    public FlowStepSequence getSubFlowForOption(Option option) {
        // Looks the option up in the derived state, so the option should come from getOptions;
        // this also needs prior activation.
        return initializededOptions.getSubFlowForOption(option);
    }

    public Optional<LastSelectionRepositoryConfig> getLastSelectionRepositoryConfig() {
        // Empty when no repository is configured, which is how callers tell whether last
        // selections are persisted at all.
        return Optional.ofNullable(lastSelectionRepository);
    }

}
