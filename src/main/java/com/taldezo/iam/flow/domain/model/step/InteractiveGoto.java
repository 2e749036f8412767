package com.taldezo.iam.flow.domain.model.step;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

import lombok.AllArgsConstructor;

/**
 * Provides the user's flow result after initiating interactive goto.
 *
 * The implementation assumes a single domain flow within the web session,
 * so that {@link FlowProvider#getCurrentOrStartNew()} is safe to execute.
 */
@AllArgsConstructor(onConstructor = @__(@Inject))
public final class InteractiveGoto {

    private static final ELogger LOG = ELoggerFactory.getLogger(InteractiveGoto.class);
    private final FlowProvider flow;

    /**
     * Both operations run on the current flow, or on a newly started one, relying on the
     * single-flow assumption above.
     */
    public FlowResult retrieveGotoTargets() {
        return executeStepMethod(GotoCapableStep::retrieveGotoTargets);
    }

    public FlowResult doGoto(final StepId target) {
        LOG.info("Executing interactive goto to step id " + LogUtil.quote(target.getStepId()));
        return executeStepMethod(step -> step.doGoto(target));
    }

    /**
     * Passes GotoCapableStep.class along with the method, so the flow gets the step type the
     * method expects.
     */
    private FlowResult executeStepMethod(final Function<GotoCapableStep, StepResult> stepMethod) {
        return flow.getCurrentOrStartNew().execute(stepMethod, GotoCapableStep.class);
    }
}
