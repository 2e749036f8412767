/*
 * Deletes a flow continuation token that FlowContinuationStep left in place. It reads the token
 * hash stored as a flow attribute and acts only if the step's not-consumed red flag is raised,
 * then clears both markers so the session no longer points to the deleted token.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationTokenHash;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenService;
import com.taldezo.iam.publicselfservice.application.configuration.steps.FlowContinuationTokenConsumptionStepConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Flow step consuming the flow continuation token hash if a previous flow has been continued.
 *
 * @see FlowContinuationStep
 */
@LogicForConfig(FlowContinuationTokenConsumptionStepConfig.class)
public final class FlowContinuationTokenConsumptionStep implements IdentityProvidingFlowStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(FlowContinuationTokenConsumptionStep.class);

	private final Provider<FlowContinuationTokenService> tokenService;
	private final Provider<FlowSession> flowSession;

	@Inject
	public FlowContinuationTokenConsumptionStep(Provider<FlowContinuationTokenService> tokenService,
			Provider<FlowSession> flowSession) {
		this.tokenService = tokenService;
		this.flowSession = flowSession;
	}

	@Override
	public StepResult initialize() {
		// The attribute is looked up by its class, which matches how the continuation step stored
		// the hash.
		Optional<FlowContinuationTokenHash> flowContinuationTokenHash = flowSession.get().flowAttributes()
				.tryGetAttribute(FlowContinuationTokenHash.class);
		// Without a stored hash no earlier flow was continued with a kept token, so the step is
		// skipped rather than succeeding.
		if (flowContinuationTokenHash.isEmpty()) {
			return stepResultFactory().skip().build();
		}

		// A stored hash without the red flag is left alone and the step still succeeds. Only the
		// flagged case deletes anything.
		if (flowSession.get().getRedFlags().contains(FlowContinuationStep.FLOW_CONTINUATION_TOKEN_NOT_CONSUMED_RED_FLAG)) {
			// The token is deleted first. If this throws, the attribute and the red flag stay, so
			// a later run can try again.
			tokenService.get().deleteContinuationToken(flowContinuationTokenHash.get());
			flowSession.get().flowAttributes().removeAttribute(FlowContinuationTokenHash.class);
			flowSession.get().takeDownRedFlag(FlowContinuationStep.FLOW_CONTINUATION_TOKEN_NOT_CONSUMED_RED_FLAG);
			LOG.debug("Successfully consumed flow continuation token.");
		}

		return stepResultFactory().success().build();
	}

	@Override
	public String getDescription() {
		return "Flow Continuation Token Consumption Step";
	}

}
