/*
 * Extends the public FlowSession with the bookkeeping the flow engine needs internally. This
 * covers status changes through start, terminate and destroy, the current step session, a history
 * of step results, session tags, and the config hash that selects the flow configuration. It also
 * covers hooks around step initialization and finalization.
 */
package com.taldezo.iam.flow.domain.model.session;

import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.tag.FlowSessionTags;

import java.util.Deque;
import java.util.Optional;

public interface InternalFlowSession extends FlowSession {

	FlowSessionStatus getStatus();

	FlowSessionTags getFlowSessionTags();

	FlowConfigHash getFlowConfigHash();

	void start();

	Optional<StepResult> lastResult();

	void setCurrentStepSession(StepSession stepSession);

	void clearCurrentStepSession();

	void addResult(StepResult stepResult);

	void terminate();

	void destroy();

	Deque<StepResult> getStepResultHistory();

	int getResultHistorySize();

	void finalizeStepIfNecessary(FlowStep flowStep);

	void stepInitializationStarted();

	void checkUnterminated();

	void checkUndestroyed();

	boolean mustFinalizeCurrentStep();

}
