/*
 * Runs one terms-of-service step operation on the current flow, starting a new flow when none is
 * current, and returns the flow's result. The operation is retrieving the terms, denying them or
 * accepting the retrieved terms.
 */
package com.taldezo.iam.flow.shared.domain.model.termsofservice;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

public class TermsOfServiceCheck {

	private final FlowProvider flow;

	@Inject
	public TermsOfServiceCheck(final FlowProvider flow) {
		this.flow = flow;
	}

	public FlowResult retrieve() {
		return executeStepMethod(TermsOfServiceStep::retrieve);
	}

	public FlowResult deny() {
		return executeStepMethod(TermsOfServiceStep::deny);
	}

	public FlowResult acceptRetrieved() {
		return executeStepMethod(TermsOfServiceStep::acceptRetrieved);
	}

	private FlowResult executeStepMethod(final Function<TermsOfServiceStep, StepResult> stepMethod) {
		// The method reference and the step type go to the flow together, and the flow executes
		// the method against that step.
		return flow.getCurrentOrStartNew().execute(stepMethod, TermsOfServiceStep.class);
	}
}
