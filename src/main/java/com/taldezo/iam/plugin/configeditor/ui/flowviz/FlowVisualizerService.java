/*
 * Builds a FlowVisualizationModel from a flow's plugin configuration so the flow can be drawn.
 * createModel reads the top-level "steps" list and turns each entry into a Step through toStep.
 * toStep recurses into selection options and fallback flows, so nested flows become nested Flow
 * objects. Every property lookup uses the environment and context fixed at construction. A list
 * property of the wrong type becomes an empty list, while an InitializeException inside toStep
 * becomes a FailureException that names the plugin.
 */
package com.taldezo.iam.plugin.configeditor.ui.flowviz;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.application.configuration.selection.SelectionFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModel.Flow;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModel.SelectionOption;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModel.SelectionStep;
import com.taldezo.iam.plugin.configeditor.ui.flowviz.FlowVisualizationModel.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class FlowVisualizerService {

    /**
     * Used by every property read, so one service instance describes the flow as seen in exactly
     * one environment and context.
     */
    private final ConfigurationEnvironment environment;
    private final ConfigurationContext context;

    public FlowVisualizerService(ConfigurationEnvironment environment, ConfigurationContext context) {
        this.environment = environment;
        this.context = context;
    }

    /**
     * Entry point: the model carries the flow's UUID and display name together with the
     * environment and context, next to the converted step tree.
     */
    public FlowVisualizationModel createModel(PluginConfiguration flowConfig) {
        List<Step> steps = getPluginList(flowConfig, "steps").stream().map(this::toStep).toList();
        Flow flow = new Flow(steps);
        return new FlowVisualizationModel(flowConfig.getUuid(), getDisplayNameOrClassName(flowConfig), environment, context, flow);
    }

    /**
     * Central list reader for "steps", "availableOptions", "fallbackFlow", "tagsOnSuccess" and
     * goto or activation lists, so a type mismatch in any of them shows as an empty flow or list
     * rather than an error.
     */
    private List<PluginConfiguration> getPluginList(PluginConfiguration parent, String property) {
        try {
            return PluginListPropertyValueReader.effectivePluginListPropertyValue(parent, property, environment, context);
        } catch (PropertyTypeMismatchException e) {
            // wrong property type: continue with an empty list
            return Collections.emptyList();
        }
    }

    /**
     * Each option becomes a SelectionOption whose own "steps" are converted recursively by toStep;
     * the option's condition, when set, is shown by its display or class name, and options without
     * one use the condition-less constructor.
     */
    private List<SelectionOption> optionsOfSelection(List<PluginConfiguration> availableOptions) throws PropertyTypeMismatchException {
        List<SelectionOption> optionsOfSelection = new ArrayList<>();
        for (PluginConfiguration option : availableOptions) {
            List<PluginConfiguration> optionSteps = getPluginList(option, "steps");
            List<Step> steps = optionSteps.stream().map(this::toStep).toList();
            Optional<String> options = getOptionCondition(option);
            if (options.isPresent()) {
                optionsOfSelection.add(new SelectionOption(getDisplayNameOrClassName(option), options.get(), new Flow(steps)));
            } else {
                optionsOfSelection.add(new SelectionOption(getDisplayNameOrClassName(option), new Flow(steps)));
            }
        }
        return optionsOfSelection;
    }

    /**
     * The condition is a plugin-valued property, so what is shown is that plugin's display name,
     * or its class name when the display name is null, not an evaluated expression.
     */
    private Optional<String> getOptionCondition(PluginConfiguration configuration) throws PropertyTypeMismatchException {
        return  Optional.ofNullable(configuration.getPluginPropertyConfigurationValue("condition", environment, context))
                .map(FlowVisualizerService::getDisplayNameOrClassName);
    }

    private Optional<String> getSkipCondition(PluginConfiguration configuration) throws PropertyTypeMismatchException {
        return Optional.ofNullable(configuration.getPluginPropertyConfigurationValue("skipCondition", environment, context))
                .map(FlowVisualizerService::getDisplayNameOrClassName);
    }

    private Optional<String> getPreCondition(PluginConfiguration configuration) throws PropertyTypeMismatchException {
        return Optional.ofNullable(configuration.getPluginPropertyConfigurationValue("preCondition", environment, context))
                .map(FlowVisualizerService::getDisplayNameOrClassName);
    }

    /**
     * Falls back to an empty list if the reader returns null, so callers can stream the result
     * directly.
     */
    private List<PluginConfiguration> getTagsOnSuccess(PluginConfiguration configuration) {
        return Optional.ofNullable(getPluginList(configuration, "tagsOnSuccess"))
                .orElse(Collections.emptyList());
    }

    /**
     * The stepId property holds a plugin whose "id" simple property is the actual identifier;
     * extractId reads it.
     */
    private Optional<String> getStepId(PluginConfiguration configuration) throws PropertyTypeMismatchException {
        return Optional.ofNullable(configuration.getPluginPropertyConfigurationValue("stepId", environment, context))
                .map(this::extractId);
    }

    private List<String> getGotoTargets(PluginConfiguration configuration)
            throws PropertyTypeMismatchException {
        return getStepIdsFor(configuration, "interactiveGotoTargets", "targetStepId");
    }

    private List<String> getDynamicStepActivations(PluginConfiguration configuration) {
        return getStepIdsFor(configuration, "dynamicStepActivations", "targetStepId");
    }

    /**
     * Each entry of the list property is a plugin that points to a step through stepIdProperty;
     * entries without a target are dropped by the flatMap. For example, three goto targets where
     * one lacks "targetStepId" yield two ids.
     */
    private List<String> getStepIdsFor(PluginConfiguration configuration, String pluginProperty, String stepIdProperty) {
        return getPluginList(configuration, pluginProperty).stream()
                .map(interactiveGotoTarget -> extractTargetStepId(interactiveGotoTarget, stepIdProperty))
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Any PropertyConfigurationException while reading "requiresActivation" means the step is
     * shown as not requiring activation.
     */
    private boolean isActivationRequired(PluginConfiguration configuration) {
        try {
            return BooleanPropertyValueReader.effectiveBooleanPropertyValue(configuration,
                    "requiresActivation", environment, context);
        } catch (PropertyConfigurationException e) {
            return false;
        }
    }

    /**
     * Resolves the plugin referenced by the given property and returns its id; a missing
     * reference, a null id or a type mismatch all give an empty Optional.
     */
    private Optional<String> extractTargetStepId(PluginConfiguration interactiveGotoTarget, String stepIdPluginPropertyName) {
        try {
            PluginConfiguration target = interactiveGotoTarget.getPluginPropertyConfigurationValue(stepIdPluginPropertyName, environment, context);
            if (target != null) {
                return Optional.ofNullable(extractId(target));
            }
        } catch (PropertyTypeMismatchException e) {
            // ignored, no target step id is returned
        }
        return Optional.empty();
    }

    /**
     * Reads every attribute before branching, so a selection step still has its tags read even
     * though SelectionStep does not take them. A selection step with an empty "availableOptions"
     * list is rejected, and an empty fallback list becomes an absent fallback flow. Any
     * InitializeException, including one from getPluginClass, is rethrown as a FailureException
     * prefixed with the plugin's class display name.
     */
    private Step toStep(PluginConfiguration configuration) {
        try {
            String stepName = getDisplayNameOrClassName(configuration);
            Optional<String> preCondition = getPreCondition(configuration);
            Optional<String> skipCondition = getSkipCondition(configuration);
            List<String> tagsOnSucces = getTagsOnSuccess(configuration).stream().map(FlowVisualizerService::getDisplayNameOrClassName).collect(Collectors.toList());
            Optional<String> stepId = getStepId(configuration);
            List<String> gotoTargets = getGotoTargets(configuration);
            List<String> dynamicStepActivations = getDynamicStepActivations(configuration);
            boolean requiresActivation = isActivationRequired(configuration);
            boolean interactive = isInteractive(configuration);

            // Subclasses of SelectionFlowStepConfig also count as selection steps, because the
            // check uses isAssignableFrom.
            if (SelectionFlowStepConfig.class.isAssignableFrom(configuration.getPluginClass())  ) {
                List<PluginConfiguration> optionList = getPluginList(configuration, "availableOptions");
                if (optionList.isEmpty()) {
                    throw new InitializeException("Invalid Config: Selection Options can't be empty");
                }
                List<PluginConfiguration> fallbackFlow = getPluginList(configuration, "fallbackFlow");
                List<SelectionOption> options = optionsOfSelection(optionList);
                return new SelectionStep(stepName, options, fallbackFlow(fallbackFlow), interactive, preCondition, skipCondition, stepId, gotoTargets, dynamicStepActivations, requiresActivation);
            }
            return new Step(stepName, interactive, preCondition, skipCondition, tagsOnSucces, stepId, gotoTargets,dynamicStepActivations, requiresActivation);

        } catch (InitializeException exception) {
            throw new FailureException("Exception triggered by " + configuration.getPluginClassDisplayName() + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Fallback steps go through toStep recursively; returning empty for no steps keeps "no
     * fallback" apart from an empty Flow.
     */
    private Optional<Flow> fallbackFlow(List<PluginConfiguration> fallbackFlow) {
        List<Step> steps = fallbackFlow.stream().map(this::toStep).toList();
        if (steps.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Flow(steps));
    }

    /**
     * A step counts as interactive when its plugin class is AbstractInteractiveFlowStepConfig or a
     * subclass of it.
     */
    private static boolean isInteractive(PluginConfiguration stepConfig) {
        try {
            return AbstractInteractiveFlowStepConfig.class.isAssignableFrom(stepConfig.getPluginClass());
        } catch (InitializeException e) {
            // treated as non-interactive if the plugin class is not available
            return false;
        }
    }

    /**
     * Used for step, option, condition and tag names alike, so a null display name always falls
     * back to the class display name.
     */
    private static String getDisplayNameOrClassName(PluginConfiguration pluginConfiguration) {
        if (pluginConfiguration.getPluginDisplayName() != null) {
            return  pluginConfiguration.getPluginDisplayName();
        }
        return pluginConfiguration.getPluginClassDisplayName();
    }

    /**
     * A type mismatch on "id" is not tolerated like the list mismatches; it is wrapped in a
     * FailureException and stops building the model.
     */
    private String extractId(PluginConfiguration value) {
        try {
            return value.getSimplePropertyConfigurationValue("id", environment, context);
        } catch (PropertyTypeMismatchException e) {
            throw new FailureException(e);
        }
    }
}
