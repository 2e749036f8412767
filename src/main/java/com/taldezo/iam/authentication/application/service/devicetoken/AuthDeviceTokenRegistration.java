package com.taldezo.iam.authentication.application.service.devicetoken;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.flow.shared.domain.model.step.devicetoken.DeviceTokenRegistrationStep;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Facade giving access to the DeviceToken registration. The actual execution of the command is done by a
 * {@link DeviceTokenRegistrationStep} from the {@link FlowProvider current flow}.
 */
public final class AuthDeviceTokenRegistration {

	private final FlowProvider flowProvider;

	@Inject
	public AuthDeviceTokenRegistration(FlowProvider flowProvider) {
		this.flowProvider = flowProvider;
	}

	/**
	 * Serial and label may be empty. The public key map is handed to the step as given, with no
	 * copy or check here.
	 */
	public FlowResult registerDeviceToken(
			Optional<String> serial, Optional<String> label, Map<String, String> publicKey) {
		return executeStepMethod(deviceTokenRegistrationStep ->
				deviceTokenRegistrationStep.registerDeviceToken(serial, label, publicKey));
	}

	private FlowResult executeStepMethod(
			Function<DeviceTokenRegistrationStep, StepResult> stepMethod) {
		// Uses the current flow or starts a new one, and runs the command on its
		// DeviceTokenRegistrationStep.
		return flowProvider.getCurrentOrStartNew()
				.execute(stepMethod, DeviceTokenRegistrationStep.class);
	}
}
