/*
 * Tracks progress through an ordered list of flow config hashes that run one after another in a
 * multi-flow. A single counter, numFlowsCompleted, is both the count of finished flows and the
 * index of the next hash. nextFlowConfigHash and hasNextFlow read it, rememberSucceeded advances
 * it by one only when the expected hash is reported, and destroy moves it to the end so no further
 * hash is offered.
 */
package com.taldezo.iam.flow.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import java.util.List;
import java.util.Optional;

@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
public final class GenericMultiFlowSession implements MultiFlowSession {

	List<FlowConfigHash> configHashes;
	MultiFlowType multiFlowType;
	FlowId flowId;
	/**
	 * Left mutable so rememberSucceeded and destroy can move it; those methods keep it between 0
	 * and configHashes.size().
	 */
	@NonFinal
	int numFlowsCompleted;

	public static GenericMultiFlowSession createNewMultiFlowSession(FlowId flowId, MultiFlowType multiFlowType,
			List<FlowConfigHash> configHashes) {

		return new GenericMultiFlowSession(configHashes, multiFlowType, flowId, 0);
	}

	@Override
	public MultiFlowType getType() {
		return multiFlowType;
	}

	@Override
	public void destroy() {
		// Marks every flow as completed instead of clearing the list, so getAllConfigHashes still
		// returns the full list afterwards.
		numFlowsCompleted = configHashes.size();
	}

	@Override
	public Optional<FlowConfigHash> nextFlowConfigHash() {
		return numFlowsCompleted < configHashes.size()
				? Optional.of(configHashes.get(numFlowsCompleted))
				: Optional.empty();
	}

	@Override
	public void rememberSucceeded(FlowConfigHash hashOfSucceededFlow) {
		if (!configHashes.contains(hashOfSucceededFlow)) {
			throw new FailureException("Succeeded flow is not part of current multi-flow");
		}
		// Successes must be reported in list order. With hashes [A, B] and one flow completed,
		// only B is accepted; reporting A again fails here even though A passed the contains
		// check.
		if (numFlowsCompleted >= configHashes.size() || !configHashes.get(numFlowsCompleted).equals(hashOfSucceededFlow)) {
			throw new FailureException("Unexpected succeeded flow");
		}
		numFlowsCompleted++;
	}

	@Override
	public boolean hasNextFlow() {
		return numFlowsCompleted < configHashes.size();
	}

	@Override
	public FlowId getCurrentFlowId() {
		return flowId;
	}

	@Override
	public List<FlowConfigHash> getAllConfigHashes() {
		return configHashes;
	}

}
