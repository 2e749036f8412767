/*
 * Sends reporting records, either from a caller-supplied builder or derived from a step result
 * describing the use of an authentication factor. reportFactorUse validates the result against the
 * step, then reports only results that are AuthenticationStepResult instances and that either
 * succeeded or failed. The factor detail is preferred over the plain factor when building the
 * record, and the record's status mirrors whether the step succeeded.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;
import com.taldezo.iam.reporting.domain.model.ReportingDataFactory;

import jakarta.inject.Inject;

import java.util.Optional;

import static com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter.convertFactor;
import static com.taldezo.iam.flow.shared.domain.model.processor.AuthenticationStepResultValidator.enforceAuthenticationStepResultOnAuthenticationSteps;
import static com.taldezo.iam.reporting.api.domain.model.data.ActionStatus.FAILURE;
import static com.taldezo.iam.reporting.domain.model.ReportingDataFactory.dataForAuthnFactorUse;

public final class FlowProcessorReporter {

    private final Reporting reporting;

    @Inject
    public FlowProcessorReporter(Reporting reporting) {
        this.reporting = reporting;
    }

    /**
     * Builds the data at report time, so callers can keep adding fields until this call.
     */
    public void report(ReportingData.ReportingDataBuilder dataBuilder) {
        reporting.report(dataBuilder.build());
    }

    /**
     * Reports a used authentication factor based on the information contained in the step result.
     *
     * If step is neither successful nor rejected, nothing is reported (e.g. in case of a terminated flow)
     */
    @SuppressWarnings("SameParameterValue")
    void reportFactorUse(StepResult result, FlowStep step) {

        // Validation runs for every result, including those that end up not being reported.
        enforceAuthenticationStepResultOnAuthenticationSteps(result, step);
        toAuthenticationStepResult(result)
                .ifPresent(this::reportFactorUse);
    }

    private static Optional<AuthenticationStepResult> toAuthenticationStepResult(StepResult stepResult) {
        // Plain step results carry no factor information, so they yield an empty Optional and
        // nothing is reported.
        if (stepResult instanceof AuthenticationStepResult) {
            return Optional.of((AuthenticationStepResult) stepResult);
        } else {
            return Optional.empty();
        }
    }

    private void reportFactorUse(AuthenticationStepResult result) {
        if (!shouldReportFactorUse(result)) {
            return;
        }

        // If the result has a factor detail, the record is built from the converted detail;
        // otherwise it is built from the converted factor. The status is SUCCESS for a successful
        // result and FAILURE for any other result that reaches this point.
        report(result.getAuthenticationFactorDetail()
                .map(detail -> ReportingDataFactory.dataForAuthnFactorUse(AuthenticationFactorConverter.convertFactorDetail(detail)))
                .orElse(dataForAuthnFactorUse(convertFactor(result.getAuthenticationFactor())))
                .status(result.isSuccess() ? ActionStatus.SUCCESS : FAILURE));
    }

    private static boolean shouldReportFactorUse(AuthenticationStepResult result) {
        return result.isSuccess() || result.isFailure();
    }

}
