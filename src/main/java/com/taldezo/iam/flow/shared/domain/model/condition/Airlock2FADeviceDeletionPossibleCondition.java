/*
 * Decides whether an Airlock 2FA app device may be deleted by counting the user's registered app
 * devices and comparing the count with a minimum. isFulfilled reads the current user's id.
 * numberOfAppDevices then resolves the local Airlock 2FA user and fetches that account's
 * information from the service. hasEnoughDevices picks the minimum from the injected flag and
 * compares.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.Airlock2FADeviceDeletionPossibleConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import lombok.NonNull;

/**
 * For an Airlock 2FA app device to be deleted, the user must have a minimum number of
 * devices registered in the Airlock 2FA service.
 */
@LogicForConfig(Airlock2FADeviceDeletionPossibleConditionConfig.class)
public final class Airlock2FADeviceDeletionPossibleCondition implements FlowCondition {

	private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FADeviceDeletionPossibleCondition.class);

	private final Provider<User> user;
	private final Provider<Airlock2FAUserRepository> repository;
	private final Provider<Airlock2FAUserInformationService> informationService;
	/**
	 * Picks the required device count: true needs at least 1 device, false needs at least 2 so the
	 * user keeps one device after the deletion.
	 */
	private final Provider<Boolean> canUserDeleteAllDevices;

	@Inject
	Airlock2FADeviceDeletionPossibleCondition(@NonNull Provider<User> user,
			@NonNull Provider<Airlock2FAUserRepository> repository,
			@NonNull Provider<Airlock2FAUserInformationService> informationService,
			@NonNull Provider<Boolean> canUserDeleteAllDevices) {
		this.user = user;
		this.repository = repository;
		this.informationService = informationService;
		this.canUserDeleteAllDevices = canUserDeleteAllDevices;
	}

	@Override
	public boolean isFulfilled() {
		UserId userId = user.get().getId();
		Optional<Integer> numberOfAppDevices = numberOfAppDevices(userId);

		// Empty only when the local user record or the service's account information is missing; a
		// user with zero devices gets Optional.of(0) and is rejected later by the minimum check.
		if (numberOfAppDevices.isEmpty()) {
			LOG.debug(String.format("User '%s' does not have an Airlock 2FA account or does not have any registered "
					+ "devices", userId));
			return false;
		}

		return hasEnoughDevices(userId, numberOfAppDevices.get());
	}

	private boolean hasEnoughDevices(UserId userId, int numberOfAppDevices) {
		// For example, with the flag false and one registered device, 1 >= 2 is false, so the
		// condition fails and the debug line below reports 1 and 2.
		int minimumNumberOfDevices = canUserDeleteAllDevices.get() ? 1 : 2;
		boolean hasEnoughDevices = numberOfAppDevices >= minimumNumberOfDevices;

		if (!hasEnoughDevices) {
			LOG.debug(String.format("User '%s' has only %d Airlock 2FA devices, but at least %d are required to be able "
					+ "to delete an app device", userId, numberOfAppDevices, minimumNumberOfDevices));
		}

		return hasEnoughDevices;
	}

	private Optional<Integer> numberOfAppDevices(UserId userId) {
		// Each step can end the chain with an empty result: no repository entry for the user, or
		// no information from the service for the account id; otherwise the result is the size of
		// the app-device list.
		return repository.get().findBy(userId)
			.flatMap(airlock2FAUser -> informationService().getUser(airlock2FAUser.getAccountId()))
			.map(Airlock2FAUserInformation::getAppDevices)
			.map(List::size);
	}

	/**
	 * Resolves the provider on each call, and only inside flatMap, so the service is obtained only
	 * when the repository found the user.
	 */
	private Airlock2FAUserInformationService informationService() {
		return informationService.get();
	}

}
