/*
 * Wraps a flow that may be absent, and instances come only from the two factories because the
 * constructor is private. withFlow rejects null through Optional.of, and get throws
 * NoFlowStartedException when empty instead of returning null.
 */
package com.taldezo.iam.flow.domain.model.flow;

import com.taldezo.iam.flow.api.domain.model.flow.Flow;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public final class OptionalFlow {

	private final Optional<Flow> flow;

	public static OptionalFlow withFlow(Flow flow) {
		return new OptionalFlow(Optional.of(flow));
	}

	public static OptionalFlow withoutFlow() {
		return new OptionalFlow(Optional.empty());
	}

	public boolean isPresent() {
		return flow.isPresent();
	}

	public boolean isEmpty() {
		return flow.isEmpty();
	}

	public Flow get() {
		return flow.orElseThrow(NoFlowStartedException::new);
	}
}
