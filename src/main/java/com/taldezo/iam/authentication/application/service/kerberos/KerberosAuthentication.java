/*
 * Exposes the Kerberos-not-possible action as a call on a KerberosStep. The call runs inside the
 * flow obtained from FlowProvider.getCurrentOrStartNew(), and the flow's FlowResult is returned to
 * the caller.
 */
package com.taldezo.iam.authentication.application.service.kerberos;

import com.taldezo.iam.authentication.domain.model.kerberos.KerberosStep;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.function.Function;

public final class KerberosAuthentication {

	private final FlowProvider flowProvider;

	@Inject
	public KerberosAuthentication(FlowProvider flowProvider) {
		this.flowProvider = flowProvider;
	}

	public FlowResult handleKerberosNotPossible() {
		return executeStepMethod(KerberosStep::handleKerberosNotPossible);
	}

	/**
	 * Each public action goes through this helper, so the flow lookup and the KerberosStep type
	 * passed to execute stay the same for every action.
	 */
	private FlowResult executeStepMethod(Function<KerberosStep, StepResult> stepMethod) {
		return flowProvider.getCurrentOrStartNew().execute(stepMethod, KerberosStep.class);
	}

}
