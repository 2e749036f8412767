/*
 * Maps each step outcome to a preset builder. Every method starts a DefaultStepResultBuilder with
 * the matching result type and fills only the fields that outcome needs. Callers then add tags,
 * data or metadata and call build. Goto outcomes carry their target as GotoTargetData in the
 * internal result data, and a subflow choice carries a SelectedOption there. Failing outcomes
 * carry the step error.
 */
package com.taldezo.iam.flow.impl.domain.model.step;

import static com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultBuilder.defaultStepResultBuilder;
import static com.taldezo.iam.flow.impl.domain.model.step.SelectedOption.selectedOption;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.api.domain.model.step.StepResult.StepResultType;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;

public final class DefaultStepResultFactory implements StepResultFactory {
    private static final ELogger LOG = ELoggerFactory.getLogger(DefaultStepResultFactory.class);

    @Override
    public StepResultBuilder success() {
        return defaultStepResultBuilder(StepResultType.SUCCESS);
    }

    @Override
    public StepResultBuilder stay(StepAction nextAction) {
        // nextAction uses ofNullable, so stay(null) yields a STAY result with no next action.
        return defaultStepResultBuilder(StepResultType.STAY)
                .nextAction(nextAction);
    }

    @Override
    public StepResultBuilder skip() {
        return defaultStepResultBuilder(StepResultType.SKIP);
    }

    @Override
    public StepResultBuilder doGoto(StepId targetStepId) {
        return defaultStepResultBuilder(StepResultType.GOTO)
                .internalResultData(new GotoTargetData(targetStepId));
    }

    @Override
    public StepResultBuilder fail(StepError error) {
        // error(...) uses Optional.of, so fail(null) throws NullPointerException.
        return defaultStepResultBuilder(StepResultType.FAIL)
                .error(error);
    }

    @Override
    public StepResultBuilder failDueToUnexpectedCall(String reason) {
        // The reason text goes only to the info log. The returned result carries just the generic
        // UNEXPECTED_CALL error under the FAIL type.
        LOG.info("Unexpected call: " + reason);
        return this.fail(GenericStepError.UNEXPECTED_CALL);
    }

    @Override
    public StepResultBuilder failRetry(StepError error, StepAction nextAction) {
        // Unlike fail, this also sets the next action, so the step can be retried under
        // FAIL_RETRY.
        return defaultStepResultBuilder(StepResultType.FAIL_RETRY)
                .error(error)
                .nextAction(nextAction);
    }

    @Override
    public StepResultBuilder failGoto(StepError error, StepId targetStepId) {
        // FAIL_GOTO combines both parts: the error and the goto target in the internal data.
        return defaultStepResultBuilder(StepResultType.FAIL_GOTO)
                .error(error)
                .internalResultData(new GotoTargetData(targetStepId));
    }

    @Override
    public StepResultBuilder internalError() {
        return defaultStepResultBuilder(StepResultType.INTERNAL_ERROR);
    }

    @Override
    public StepResultBuilder internalError(StepError error) {
        // Reuses the no-argument overload and then adds the error, so both overloads share the
        // INTERNAL_ERROR type.
        return internalError().error(error);
    }

    @Override
    public StepResultBuilder selectSubflow(Option option) {
        // Only the option's name is kept, wrapped in SelectedOption.
        return defaultStepResultBuilder(StepResultType.SUBFLOW_SELECTED).internalResultData(selectedOption(option));
    }
}
