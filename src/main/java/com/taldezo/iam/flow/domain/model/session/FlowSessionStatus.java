package com.taldezo.iam.flow.domain.model.session;

public enum FlowSessionStatus {
	CREATED, 	// The flow has been created, but not started
	STARTED,	// The flow is executing
	TERMINATED,	// The flow is temporarily paused
	DESTROYED;	// The flow has been terminated and can no longer be used

	/**
	 * Relies on declaration order, so reordering constants changes the result. Equal statuses are
	 * not before.
	 */
	public boolean isBefore(FlowSessionStatus that) {
		return this.ordinal() < that.ordinal();
	}
}
