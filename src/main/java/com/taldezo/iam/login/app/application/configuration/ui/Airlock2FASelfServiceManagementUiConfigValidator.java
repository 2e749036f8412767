/*
 * Checks the Airlock 2FA self-service management UI settings. validate runs the inherited flow
 * check on the delete-device property and then the change-display-name property. The
 * validateFlowExists override keeps the base existence check and adds one rule on top of it: a
 * referenced flow that has steps must begin with a device select step.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepPluginConfiguration;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.selfservice.application.configuration.step.Airlock2FADeviceSelectStep;

import java.util.List;
import java.util.Optional;

public final class Airlock2FASelfServiceManagementUiConfigValidator extends ManagementUiConfigValidatorBase {

	public Airlock2FASelfServiceManagementUiConfigValidator(PluginConfiguration baseConfig, PluginConfiguration protectedSelfServicesConfig,
			ConfigurationEnvironment env, ConfigurationContext context) {
		super(baseConfig, protectedSelfServicesConfig, env, context);
	}

	@Override
	public void validate() throws ConfigurationException {
		validateFlow("flowToDeleteDevice");

		validateFlow("flowToChangeDisplayName");
	}

	@Override
	protected void validateFlowExists(Optional<PluginConfiguration> flow, String flowId, String property) throws ConfigurationException {
		super.validateFlowExists(flow, flowId, property);
		// The base check runs first. orElseThrow throws NoSuchElementException on an empty
		// Optional, so this line relies on the flow being present once super returns.
		validateFlowStartsWithSelectStep(flow.orElseThrow(), flowId, property);
	}

	/**
	 * Only the first step returned by findAllFlowSteps is checked. A flow with no steps passes. A
	 * flow whose select step comes second, such as [other, select], fails.
	 */
	private void validateFlowStartsWithSelectStep(PluginConfiguration flow, String flowId, String property) throws ConfigurationException {
		List<FlowStepPluginConfiguration> steps = FlowStepIdConfigValidators.findAllFlowSteps(flow, getEnv(), getContext());
		// isAssignableFrom also accepts subclasses of Airlock2FADeviceSelectStep as the first
		// step's configuration type. The error is reported against the given property of the base
		// configuration, not against the flow.
		if (!steps.isEmpty() && !Airlock2FADeviceSelectStep.class.isAssignableFrom(steps.getFirst().getConfigType())) {
			throw new PropertyConstraintViolationException(property, getBaseConfig(), getEnv(), getContext(), "The referenced protected self-service flow"
					+ " with ID " + LogUtil.quote(flowId) + " must start with a Delete Initiation Step / Edit Initiation Step.");
		}
	}
}
