/*
 * Passes when Cronto activation is possible for the user and the user has no Cronto device yet.
 * The delegated activation-possible check runs first. Only then are the user's devices loaded from
 * the handler, optionally restricted to active ones. Any remaining device means activation is not
 * required.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.CrontoActivationRequiredConditionConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoActivationPossibleCondition;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.stream.Stream;

/**
 * Check if CrontoActivationPossible is fulfilled but the user has no cronto device yet.
 */
@LogicForConfig(CrontoActivationRequiredConditionConfig.class)
public class CrontoActivationRequiredCondition implements FlowCondition {

	/**
	 * When false, inactive devices are ignored, so a user whose only device is inactive still
	 * counts as needing activation.
	 */
	private final boolean includeInactiveDevices;

	private final CrontoHandler crontoHandler;
	private final CrontoActivationPossibleCondition activationPossible;
	private final Provider<User> user;

	@Inject
	public CrontoActivationRequiredCondition(boolean includeInactiveDevices, CrontoHandler crontoHandler, CrontoActivationPossibleCondition activationPossible,
			Provider<User> user) {
		this.includeInactiveDevices = includeInactiveDevices;
		this.crontoHandler = crontoHandler;
		this.activationPossible = activationPossible;
		this.user = user;
	}

	@Override
	public boolean isFulfilled() {
		// Short-circuit order: the devices are only loaded when activation is possible.
		return activationPossible.isFulfilled() && !hasCrontoDevice();
	}

	private boolean hasCrontoDevice() {
		Stream<CrontoDeviceToken> deviceStream = loadDevices();
		if (!includeInactiveDevices) {
			deviceStream = deviceStream.filter(Token::isActive);
		}
		// findAny stops at the first matching device; an empty device list means no device and, if
		// activation is possible, a fulfilled condition.
		return deviceStream.findAny().isPresent();
	}

	private Stream<CrontoDeviceToken> loadDevices() {
		// Looks up the devices by the id of the injected user, resolved at call time.
		return crontoHandler.getAllDevicesForUser(user().getId()).stream();
	}
	@Override
	public String displayName() {
		return "Cronto Activation Required";
	}

	private User user() {
		return user.get();
	}
}
