/*
 * Flow condition that holds once a target URI has been recorded for propagation. The value is read
 * through the provider on every isFulfilled call, so the check sees the state at evaluation time
 * rather than at construction.
 */
package com.taldezo.iam.authentication.domain.model.condition;

import com.taldezo.iam.authentication.domain.model.idpropagation.TargetUriToPropagate;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * This flow condition is fulfilled if the {@link TargetUriToPropagate} contains a target URI.
 */
public final class TargetUriAlreadyPropagatedCondition implements FlowCondition {

	private final Provider<TargetUriToPropagate> propagatedUri;

	@Inject
	public TargetUriAlreadyPropagatedCondition(Provider<TargetUriToPropagate> propagatedUri) {
		this.propagatedUri = propagatedUri;
	}

	@Override
	public boolean isFulfilled() {
		// Fulfilled only when getTargetUri returns a non-empty Optional.
		return propagatedUri.get().getTargetUri().isPresent();
	}

	@Override
	public String displayName() {
		return "Target URI Exists";
	}

}
