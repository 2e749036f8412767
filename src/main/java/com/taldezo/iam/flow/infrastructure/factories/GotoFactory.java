/*
 * Derives every goto edge between configured steps. For each step, in the cache's order, it
 * collects target IDs from interactive gotos, internal gotos and on-failure gotos. It then removes
 * duplicates, sorts them by getStepId(), and pairs the step with each target's context. Targets
 * are resolved through an ID-to-context map built once per computation, and an ID that matches no
 * step raises FailureException. The result is a flat list of origin–target pairs.
 */
package com.taldezo.iam.flow.infrastructure.factories;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.domain.model.statemachine.spring.StepContext;
import com.google.common.annotations.VisibleForTesting;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class GotoFactory {

    private GotoFactory() {
    }

    /**
     * One directed edge: the step whose config declares the goto, and the step it points to.
     */
    record GotoPair(StepContext origin, StepContext target) {
    }

    public static List<GotoPair> computeAllGotoPairs(StepContextCache stepContextCache) {
        Map<StepId, StepContext> idCache = buildIdCache(stepContextCache);
        // Pairs follow step order first, then each step's sorted target order.
        return stepContextCache.getOrderedStepContexts().stream()
                .flatMap(stepContext -> createPairs(stepContext, idCache))
                .toList();
    }

    private static Stream<GotoPair> createPairs(StepContext stepContext, Map<StepId, StepContext> idCache) {
        FlowStepConfig stepConfig = stepContext.getConfig();
        return streamTargetStepIds(stepConfig)
                .map(id -> getTargetStepContext(id, idCache))
                .map(targetStepContext -> new GotoPair(stepContext, targetStepContext));
    }

    @VisibleForTesting
    static Stream<StepId> streamTargetStepIds(FlowStepConfig stepConfig) {
        // Example: interactive targets [B, A] plus on-failure {x→A} give A, B after distinct and
        // sorting, so this step yields two pairs.
        return Stream.concat(Stream.concat(streamInteractiveTargets(stepConfig), streamInternalTargets(stepConfig)),
                        streamOnFailureTargets(stepConfig))
                .distinct()
                .sorted(Comparator.comparing(StepId::getStepId));
    }

    private static Stream<StepId> streamInteractiveTargets(FlowStepConfig stepConfig) {
        return stepConfig.getInteractiveGotoTargets().stream()
                .map(InteractiveGotoTarget::getTargetStepId);
    }

    private static Stream<StepId> streamInternalTargets(FlowStepConfig stepConfig) {
        return stepConfig.getInternalGotoTargets().stream()
                .map(StepIdConfig::getId);
    }

    private static Stream<StepId> streamOnFailureTargets(FlowStepConfig stepConfig) {
        return stepConfig.getOnFailureGotos().values().stream()
                .map(StepIdConfig::getId);
    }

    private static StepContext getTargetStepContext(StepId id, Map<StepId, StepContext> idCache) {
        // A target ID that matches no step's configured ID aborts the whole computation rather
        // than being skipped.
        if (!idCache.containsKey(id)) {
            throw new FailureException("Goto target step ID " + LogUtil.quote(id.getStepId()) + " does not exist.");
        }
        return idCache.get(id);
    }

    private static Map<StepId, StepContext> buildIdCache(StepContextCache stepContextCache) {
        Map<StepId, StepContext> map = new HashMap<>();
        for (StepContext stepContext : stepContextCache.getOrderedStepContexts()) {
            // Steps without an ID are left out, so they can be goto origins but never targets. If
            // two steps share an ID, the later one in order wins.
            stepContext.getConfig().getStepId().ifPresent(id -> map.put(id, stepContext));
        }
        return map;
    }
}
