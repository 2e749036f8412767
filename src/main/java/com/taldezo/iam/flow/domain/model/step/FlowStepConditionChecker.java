/*
 * Decides at runtime whether one configured step runs. preconditionSatisfied reports whether the
 * optional precondition holds, and skipThisStep combines an optional activation condition with an
 * optional skip condition. Red-flag handling steps ignore both conditions and run only when the
 * session holds the red flag they are configured for. The session is read through a provider when
 * a check runs, not when the checker is built.
 */
package com.taldezo.iam.flow.domain.model.step;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.RedFlagHandlingStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.domain.model.selection.condition.StepActivationFlowCondition;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;

import jakarta.inject.Provider;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * Checker for the conditions attached to a {@link FlowStepConfig} at runtime.
 */
@Builder
@AllArgsConstructor
public final class FlowStepConditionChecker {

    private static final ELogger LOG = ELoggerFactory.getLogger(FlowStepConditionChecker.class);

    @NonNull
    private final FlowStepConfig config;

    @NonNull
    private final Provider<InternalFlowSession> flowSession;

    @NonNull
    private final Optional<FlowCondition> skipCondition;

    @NonNull
    private final Optional<FlowCondition> preCondition;

    @NonNull
    private final Optional<StepActivationFlowCondition> activationCondition;

    public boolean preconditionSatisfied() {
        // An absent precondition counts as satisfied.
        return preCondition.map(FlowCondition::isFulfilled).orElse(true);
    }

    /**
     * Determines whether the step shall be skipped.
     */
    public boolean skipThisStep() {
        if (config instanceof RedFlagHandlingStepConfig) {
            // No activation or skip-condition for RedFlag handlers.
            // Only checking whether the flow session contains the expected red flag.
            return !sessionContainsMatchingRedFlag((RedFlagHandlingStepConfig) config);
        }

        if (activationCondition.isPresent()) {
            // A step ID is required whenever an activation condition is present; orElseThrow
            // throws NoSuchElementException if the config has none.
            var stepId = config.getStepId().orElseThrow();
            // An unfulfilled activation condition skips the step at once, so the skip condition is
            // never evaluated in that case.
            if (!activationCondition.get().isFulfilled()) {
                LOG.info("Skipping step " + stepId + " because activation condition is not fulfilled.");
                return true;
            } else {
                LOG.debug("Activation condition for " + stepId + " is fulfilled. Checking skip condition...");
            }
        }

        // With no skip condition the step is not skipped, so a step with neither condition always
        // runs.
        boolean skip = skipCondition.map(FlowCondition::isFulfilled).orElse(false);
        if (skip) {
            LOG.info("Skipping step because skip condition is fulfilled: " + skipCondition.get().displayName());
        }
        return skip;
    }

    private boolean sessionContainsMatchingRedFlag(final RedFlagHandlingStepConfig redFlagHandlerStepConfig) {
        // The configured flag is converted with toRedFlag and matched through the session
        // collection's contains, which relies on equals.
        return flowSession.get().getRedFlags().contains(redFlagHandlerStepConfig.getRedFlag().toRedFlag());
    }

}
