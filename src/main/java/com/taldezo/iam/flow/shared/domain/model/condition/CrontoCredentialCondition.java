/*
 * Passes when the identified user has an active Cronto device. When the config requires a push
 * device, the check is limited to push-enabled devices. Both paths get their data from the Cronto
 * handler in the config.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.HasCrontoDeviceConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;

/**
 * Entry condition that tests if the user has an active Cronto
 * device. If an additional configuration option (requirePushDevice) is set, the
 * device must be a registered push device.
 */
@LogicForConfig(HasCrontoDeviceConditionConfig.class)
public final class CrontoCredentialCondition implements FlowCondition {

	private final Provider<PrincipalInfo> user;
	private final HasCrontoDeviceConditionConfig config;

	@Inject
	public CrontoCredentialCondition(Provider<PrincipalInfo> user, HasCrontoDeviceConditionConfig config) {
		this.user = user;
		this.config = config;
	}

	@Override
	public boolean isFulfilled() {
		// orElseThrow throws NoSuchElementException when the principal has no known identity, so
		// the user must be identified before this condition runs.
		UserId userId = user.get().getKnownIdentity().orElseThrow().id();
		// The push requirement takes the stricter path: an active non-push device does not satisfy
		// it.
		if (config.isRequirePushDevice()) {
			return hasActivePushDevice(userId);
		}
		return hasActiveDevice(userId);
	}

	private boolean hasActiveDevice(UserId userId) {
		// Without the push requirement, the active-token check is left entirely to the handler.
		return config.getCrontoHandler().hasActiveToken(userId);
	}

	private boolean hasActivePushDevice(UserId userId) {
		return containsActiveDevice(loadPushDevicesForUser(userId));
	}

	private boolean containsActiveDevice(List<CrontoDeviceToken> devices) {
		// anyMatch returns false on an empty list, so a user with no push-enabled devices fails.
		return devices.stream().anyMatch(Token::isActive);
	}

	private List<CrontoDeviceToken> loadPushDevicesForUser(UserId userId) {
		// Reaches the push-app handler through the configured Cronto handler on each call.
		return config.getCrontoHandler().getPushAppHandler().getPushEnabledDevices(userId);
	}

	@Override
	public String displayName() {
		return "Has Cronto Device";
	}
}
