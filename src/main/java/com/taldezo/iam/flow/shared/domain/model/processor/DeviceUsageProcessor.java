/*
 * Gathers device usage data from successful authentication step results into a flow attribute.
 * When the flow succeeds, each recorded usage is stored for the authenticated user through
 * DeviceUsageService. Initialization results and ordinary step results feed the same helper, and
 * the step result itself is never changed. Storage happens only in flowSucceeded, so usage from a
 * flow that never succeeds is kept only in the flow attribute.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.processor.DeviceUsageProcessorConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthenticationDeviceUsageAttribute;
import com.taldezo.iam.flow.shared.domain.service.deviveusage.DeviceUsageService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(DeviceUsageProcessorConfig.class)
public final class DeviceUsageProcessor implements FlowProcessor {

	private final Provider<UserPrincipal>            principal;
	private final Provider<FlowAttributeRepository>  flowAttributes;
	private final Provider<DeviceUsageService>       service;

	@Inject
	public DeviceUsageProcessor(final Provider<UserPrincipal> principal, final Provider<FlowAttributeRepository> flowAttributes, final Provider<DeviceUsageService> service) {
		this.principal = principal;
		this.flowAttributes = flowAttributes;
		this.service = service;
	}

	@Override
	public FlowProcessorResult postProcessInitializeStepResult(final StepResult initResult, final FlowStep currentStep) {
		addAuthenticationDeviceUsageAttribute(initResult);
		return FlowProcessorResult.unchangedResult();
	}

	@Override
	public FlowProcessorResult postProcessStepResult(final StepResult result, final FlowStep currentStep) {
		addAuthenticationDeviceUsageAttribute(result);
		return FlowProcessorResult.unchangedResult();
	}

	/**
	 * The attribute is written only for SUCCESS results that are AuthenticationStepResult
	 * instances with device usage data. putOrMergeAttribute decides how a second step's data
	 * combines with earlier data.
	 */
	private void addAuthenticationDeviceUsageAttribute(final StepResult initResult) {
		if (hasAuthenticationDeviceUsageData(initResult)) {
			flowAttributes.get().putOrMergeAttribute(AuthenticationDeviceUsageAttribute.deviceUsageAttribute(extractDeviceUsage(initResult)));
		}
	}

	private static boolean hasAuthenticationDeviceUsageData(final StepResult result) {
		return result.hasType(StepResult.StepResultType.SUCCESS) && result instanceof AuthenticationStepResult authenticationStepResult &&
			authenticationStepResult.getDeviceUsageData().isPresent();
	}

	private static AuthenticationDeviceUsage extractDeviceUsage(final StepResult initResult) {
		// This repeats the check that guards the cast. When reached through
		// addAuthenticationDeviceUsageAttribute it has already passed, so it cannot throw there.
		if (!hasAuthenticationDeviceUsageData(initResult)) {
			throw new FailureException("result does not contain device usage data");
		}
		return ((AuthenticationStepResult) initResult).getDeviceUsageData().orElseThrow();
	}

	@Override
	public void flowSucceeded() {
		// Nothing is stored if no step recorded usage. The user id is read from the principal as
		// each usage is stored, so it is the principal known when the flow ends.
		flowAttributes.get().tryGetAttribute(AuthenticationDeviceUsageAttribute.class).ifPresent(
			authenticationDeviceUsageAttribute ->
				authenticationDeviceUsageAttribute.getUsedDevices().forEach(authenticationDeviceUsage -> service.get().storeDeviceUsage(getUserId(), authenticationDeviceUsage))
		);
	}

	private UserId getUserId() {
		return principal.get().getId();
	}
}
