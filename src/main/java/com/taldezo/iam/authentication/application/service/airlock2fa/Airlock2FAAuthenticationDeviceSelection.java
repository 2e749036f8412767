package com.taldezo.iam.authentication.application.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FADeviceSelectionStep;

import jakarta.inject.Inject;

/**
 * Service used to orchestrate the {@link Airlock2FADeviceSelectionStep}s currently active.
 */
public class Airlock2FAAuthenticationDeviceSelection {

	private final FlowProvider flow;

	@Inject
	public Airlock2FAAuthenticationDeviceSelection(FlowProvider flow) {
		this.flow = flow;
	}

	/**
	 * Selects the given device for the current flow.
	 */
	public FlowResult selectDevice(Airlock2FADeviceId deviceId) {
		// Uses the current flow or starts a new one, then passes the device id to its
		// Airlock2FADeviceSelectionStep.
		return flow.getCurrentOrStartNew().execute(step -> step.selectDevice(deviceId), Airlock2FADeviceSelectionStep.class);
	}
}
