/*
 * Turns a step configuration's list of interactive goto targets into a goto-capable step.
 * retrieveGotoTargets lists the targets in a STAY result, and doGoto jumps to one chosen target.
 * The STAY result and the retry result for an unknown target both reuse the next action the
 * session currently expects, which is read through a provider at call time. A target flagged as
 * treated-as-failure produces a fail-goto instead of a plain goto.
 */
package com.taldezo.iam.flow.domain.model.step;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.flowcontrol.InteractiveGotoTarget;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;
import com.taldezo.iam.flow.domain.model.InteractiveGotoTargetCollection;
import com.taldezo.iam.flow.domain.model.session.CurrentlyExpectedStepAction;

import jakarta.inject.Provider;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Produces flow results based on {@link FlowStepConfig#getInteractiveGotoTargets()}. Thus transforms a generic flow
 * step configuration into a goto capable step with behavior as defined in {@link GotoCapableStep}.
 */
@AllArgsConstructor
public final class GotoStepAdapter implements GotoCapableStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(GotoStepAdapter.class);
    private final StepResultFactory stepResultFactory;
    private final FlowStepConfig stepConfig;
    private final Provider<CurrentlyExpectedStepAction> currentlyExpectedStepAction;
    /**
     * Used only to build the description text.
     */
    private final String originalStepDescription;

    @Override
    public StepResult retrieveGotoTargets() {
        // STAY keeps the flow at the current step, and the configured targets are attached as
        // result data.
        return stepResultFactory.stay(determineNextStepAction())
                                .resultData(new InteractiveGotoTargetCollection(determineInteractiveGotoTargets()))
                                .build();
    }

    @Override
    public StepResult doGoto(final StepId targetStepId) {
        // Targets are matched on the raw step ID values, not on StepId objects. If several targets
        // share an ID, the first one in configuration order wins.
        var target = determineInteractiveGotoTargets().stream()
                                                      .filter(t -> t.getTargetStepId()
                                                                    .getStepId()
                                                                    .equals(targetStepId.getStepId()))
                                                      .findFirst();

        if (target.isEmpty()) {
            LOG.warn(LogTypes.SERVER_INFO_SYS,
                    String.format("Failed to execute goto because goto step with ID '%s' is not available.",
                            targetStepId.getStepId()));
            // An unknown target yields a retry failure with GOTO_FAILED and keeps the currently
            // expected next action.
            return stepResultFactory.failRetry(GotoCapableStepError.GOTO_FAILED, determineNextStepAction()).build();
        }

        return goTo(target.get());
    }

    @Override
    public StepResult initialize() {
        // Initialization is not supported on this adapter and always throws.
        throw new UnsupportedOperationException("should never be called");
    }

    @Override
    public String getDescription() {
        return "Goto Adapter for " + originalStepDescription;
    }

    @Override
    public StepResultFactory stepResultFactory() {
        return stepResultFactory;
    }

    /**
     * Throws a FailureException when the session holds no expected step action.
     * retrieveGotoTargets and the unknown-target path of doGoto therefore need an earlier step
     * result to be present.
     */
    private StepAction determineNextStepAction() {
        return currentlyExpectedStepAction.get().stepAction()
                                          .orElseThrow(() -> new FailureException("Expect flow session to contain last"
                                                                                  + " step result with next step action,"
                                                                                  + " but it did not."));
    }

    private StepResult goTo(final InteractiveGotoTarget target) {
        // Both branches jump to the same step; the failure branch also records FAIL_GOTO_TRIGGERED
        // as the error.
        if (target.isTreatedAsFailure()) {
            return stepResultFactory.failGoto(GotoCapableStepError.FAIL_GOTO_TRIGGERED, target.getTargetStepId())
                                    .build();
        } else {
            return stepResultFactory.doGoto(target.getTargetStepId()).build();
        }
    }

    private List<InteractiveGotoTarget> determineInteractiveGotoTargets() {
        return stepConfig.getInteractiveGotoTargets();
    }
}
