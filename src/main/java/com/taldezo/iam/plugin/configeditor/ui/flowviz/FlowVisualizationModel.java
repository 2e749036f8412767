/*
 * Holds everything needed to draw one flow: an id, a title, the environment and context it belongs
 * to, and the top-level step list. Steps nest into a tree, because a SelectionStep holds options
 * that each carry their own Flow, plus an optional fallback Flow, and those flows may contain
 * further selection steps. Every field is fixed at construction and exposed only through accessors
 * or Lombok getters.
 */
package com.taldezo.iam.plugin.configeditor.ui.flowviz;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Optional;

/**
 * A stateless model containing all information required to visualize a flow model.
 */
public record FlowVisualizationModel(String id, String title, ConfigurationEnvironment environment,
        ConfigurationContext context, Flow flow) {
    /**
     * An empty top-level flow is drawn as Start linked straight to End, and an empty option or
     * fallback flow as its option node linked straight on to the next step.
     */
    public record Flow(List<Step> steps) { }

    /**
     * A plain flow step with private final fields, an all-arguments constructor and generated
     * getters. The optional stepId is the name that gotoTargets and dynamicStepActivations entries
     * of other steps refer to.
     */
    @Getter
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    public static class Step {
        String stepName;

        boolean interactive;
        Optional<String> preCondition, skipCondition;
        List<String> tagsOnSuccess;
        Optional<String> stepId;
        List<String> gotoTargets, dynamicStepActivations;
        boolean requiresActivation;
    }

    @Getter
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    public static final class SelectionStep extends Step {
        List<SelectionOption> options;
        Optional<Flow> fallback;

        /**
         * Passes an empty tagsOnSuccess list to Step, so a selection step never carries success
         * tags of its own. Its branches live in options and fallback.
         */
        public SelectionStep(String stepName, List<SelectionOption> options, Optional<Flow> fallback,
                             boolean interactive, Optional<String> preCondition, Optional<String> skipCondition,
                             Optional<String> stepId, List<String> gotoTargets,
                             List<String> dynamicStepActivations, boolean requiresActivation) {
            super(stepName, interactive, preCondition, skipCondition, List.of(), stepId, gotoTargets,
                    dynamicStepActivations, requiresActivation);
            this.options = options;
            this.fallback = fallback;
        }
    }

    @Getter
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    public static final class SelectionOption {
        String name;
        Optional<String> condition;
        Flow flow;

        /**
         * Optional.of throws NullPointerException for a null condition, so a condition-less option
         * must use the two-argument constructor.
         */
        public SelectionOption(String name, String condition, Flow subFlow) {
            this.name = name;
            this.condition = Optional.of(condition);
            this.flow = subFlow;
        }

        /**
         * Builds an option without a condition. Its getCondition() is then empty and no condition
         * is shown for it.
         */
        public SelectionOption(String name, Flow subFlow) {
            this.name = name;
            this.condition = Optional.empty();
            this.flow = subFlow;
        }
    }
}
