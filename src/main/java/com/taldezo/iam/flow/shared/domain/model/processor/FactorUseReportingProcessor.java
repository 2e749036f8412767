/*
 * Reports factor use for every initialization and ordinary step result through a
 * FlowProcessorReporter built from the injected Reporting. It never alters the result, so it
 * always returns unchangedResult.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.processor.FactorUseReportingProcessorConfig;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;

import jakarta.inject.Inject;

@LogicForConfig(FactorUseReportingProcessorConfig.class)
public final class FactorUseReportingProcessor implements FlowProcessor {

	private final FlowProcessorReporter reporter;

	@Inject
	public FactorUseReportingProcessor(final Reporting reporting) {
		// One reporter is created per processor instance and reused for every result it reports.
		this.reporter = new FlowProcessorReporter(reporting);
	}

	@Override
	public FlowProcessorResult postProcessInitializeStepResult(final StepResult initResult, final FlowStep currentStep) {
		// Initialization results are reported the same way as later results, so one step can be
		// reported both when it initializes and when it completes.
		reporter.reportFactorUse(initResult, currentStep);
		return FlowProcessorResult.unchangedResult();
	}

	@Override
	public FlowProcessorResult postProcessStepResult(final StepResult result, final FlowStep currentStep) {
		reporter.reportFactorUse(result, currentStep);
		return FlowProcessorResult.unchangedResult();
	}
}
