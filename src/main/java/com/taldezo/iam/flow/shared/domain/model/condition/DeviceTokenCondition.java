/*
 * Passes when the device-token authentication service reports enabled and valid device tokens for
 * the current user.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.DeviceTokenConditionConfig;
import com.taldezo.iam.flow.shared.domain.service.devicetoken.DeviceTokenAuthenticationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Entry condition that tests if the user has an enabled and valid Device Token.
 */
@LogicForConfig(DeviceTokenConditionConfig.class)
public class DeviceTokenCondition implements FlowCondition {

	private final Provider<User> user;
	private final Provider<DeviceTokenAuthenticationService> service;

	@Inject
	public DeviceTokenCondition(Provider<User> user, Provider<DeviceTokenAuthenticationService> service) {
		this.user = user;
		this.service = service;
	}

	@Override
	public boolean isFulfilled() {
		// The service is queried by the user's name, not the user id, and both providers are
		// resolved on each evaluation.
		return service.get().hasEnabledAndValidDeviceTokens(user().getName());
	}

	private User user() {
		return user.get();
	}

	@Override
	public String displayName() {
		// Fixed label for this condition.
		return "Has Device Token";
	}
}
