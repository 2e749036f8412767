/*
 * Forces a new session ID after a step's init result or its final result, whenever that result
 * succeeded or obtained at least one tag. Both post-processing hooks use the same rule and never
 * change the result itself.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.service.SessionIdService;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.processor.RenewSessionIdProcessorConfig;

import jakarta.inject.Inject;

@LogicForConfig(RenewSessionIdProcessorConfig.class)
public class RenewSessionIdProcessor implements FlowProcessor {

    private final SessionIdService sessionIdService;

    @Inject
    public RenewSessionIdProcessor(SessionIdService sessionIdService) {
        this.sessionIdService = sessionIdService;
    }

    @Override
    public FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
        forceNewSessionIdIfNecessary(initResult, currentStep);
        return FlowProcessorResult.unchangedResult();
    }

    @Override
    public FlowProcessorResult postProcessStepResult(StepResult result, FlowStep currentStep) {
        forceNewSessionIdIfNecessary(result, currentStep);
        return FlowProcessorResult.unchangedResult();
    }

    private void forceNewSessionIdIfNecessary(StepResult result, FlowStep currentStep) {
        // Either condition is enough. For example, a failed result that still obtained a tag
        // renews the ID, while a failed result with no tags does not.
        boolean changeSessionId = !result.obtainedTags().isEmpty() || result.isSuccess();
        if (changeSessionId) {
            sessionIdService.forceNewSessionId();
        }
    }
}
