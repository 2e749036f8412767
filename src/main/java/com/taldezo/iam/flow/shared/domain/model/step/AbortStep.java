/*
 * Fails the flow whenever the step is initialized, logging the configured error code and returning
 * it as a dynamic step error.
 */
package com.taldezo.iam.flow.shared.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.step.DynamicStepError;
import com.taldezo.iam.flow.shared.application.configuration.step.AbortStepConfig;

import jakarta.inject.Inject;

import lombok.val;

/**
 * Unconditionally aborts the flow execution.
 */
@LogicForConfig(AbortStepConfig.class)
public class AbortStep implements FlowStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(AbortStep.class);

    private final AbortStepConfig config;

    @Inject
    public AbortStep(AbortStepConfig config) {
        this.config = config;
    }

    @Override
    public StepResult initialize() {
        val errorCode = config.getErrorCode();
        LOG.info("Flow intentionally aborted for the following reason: " + errorCode);
        // No condition is checked, so every initialization yields a failed result built from the
        // configured error code.
        return stepResultFactory().fail(configuredStepError()).build();
    }

    private StepError configuredStepError() {
        // Built from the same config value that initialize logs, so the logged reason and the
        // returned error always match.
        return DynamicStepError.dynamicStepError(config.getErrorCode());
    }

    @Override
    public String getDescription() {
        return "Abort Step";
    }
}
