package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.common.application.service.SystemAvailabilityService;
import com.taldezo.iam.login.application.service.maintenancemessage.LoginMaintenanceMessageService;
import com.taldezo.iam.login.domain.model.maintenancemessage.CurrentMaintenanceMessage;

import jakarta.inject.Inject;

import java.util.Collections;

/**
 * The login app specific implementation of {@link SystemAvailabilityService}. It delegates to
 * {@link LoginMaintenanceMessageService#retrieveMaintenanceMessages(java.util.List)} and checks whether
 * any entry returned is marked "system not available".
 */
public class LoginSystemAvailabilityService implements SystemAvailabilityService {

	private final LoginMaintenanceMessageService delegatingService;

	@Inject
	public LoginSystemAvailabilityService(LoginMaintenanceMessageService delegatingService) {
		this.delegatingService = delegatingService;
	}

	@Override
	public boolean isSystemAvailable() {
		// An empty stream counts as available, because allMatch returns true. A single message
		// marked not available makes the whole system unavailable.
		return delegatingService.retrieveMaintenanceMessages(Collections.emptyList())
				.stream()
				.allMatch(CurrentMaintenanceMessage::isSystemAvailable);
	}

}
