/*
 * Rewrites a final failing step result into a fail-goto when the step configuration maps that
 * error's name to a target step. Any other result is returned unchanged.
 */
package com.taldezo.iam.flow.domain.model.step;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.impl.domain.model.step.GotoTargetData;

import jakarta.inject.Inject;

/**
 * Looks for custom onFailureGoto and applies it provided the given result is a final failure and
 * the current step configuration offers a corresponding error.
 */
public final class OnFailureGotosImpl implements OnFailureGotos {

    private static final ELogger LOG = ELoggerFactory.getLogger(OnFailureGotosImpl.class);

    @Inject
    public OnFailureGotosImpl() {
        // for injection
    }

    @Override
    public StepResult executeGotoOnFailure(final StepResult result, final FlowStepConfig stepConfig) {
        // Results without an error, or whose failure is not final, pass through untouched.
        if (result.error().isEmpty() || !result.isFinalFailure()) {
            return result;
        }

        var gotos = stepConfig.getOnFailureGotos();
        // The lookup uses the error's name(), so enum errors and DynamicStepError instances match
        // configuration keys by the same string. A null lookup result means no goto is configured
        // for that error.
        var target = gotos.get(result.error().get().name());
        if (target == null) {
            return result;
        }

        LOG.info("Changing failing step result with error " + LogUtil.quote(result.error().get())
                 + " to fail-goto with target step ID " + LogUtil.quote(target.getId()));
        // The original error is kept while the type changes to FAIL_GOTO. The target ID is stored
        // as internal data, and the next action is cleared.
        return result.toBuilder()
                     .type(StepResult.StepResultType.FAIL_GOTO)
                     .internalResultData(new GotoTargetData(target.getId()))
                     .nextAction(null)
                     .build();
    }

}
