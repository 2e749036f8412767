package com.taldezo.iam.authentication.domain.service.newdevice;

import com.taldezo.iam.authentication.application.configuration.newdevice.LoginFromNewDeviceStepConfig;
import com.taldezo.iam.authentication.domain.model.event.LoginFromNewDeviceEventFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceUserInfo;
import com.taldezo.iam.flow.shared.domain.service.newdevice.LoginFromNewDeviceKnownUsersReader;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Updates the known users of the login from new device and publishes an event in case of a new device.
 *
 */
@LogicForConfig(LoginFromNewDeviceStepConfig.class)
public class LoginFromNewDeviceStep implements FlowStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(LoginFromNewDeviceStep.class);

	private final Provider<PrincipalInfo> principalInfo;

	private final Provider<LoginFromNewDeviceKnownUsersReader> knownUsersReader;

	private final Provider<LoginFromNewDeviceKnownUsersWriter> knownUsersWriter;

	private final Provider<LoginFromNewDeviceEventFactory> eventFactory;

	private final Provider<SigningLogger> logger;

	/**
	 * Creates a {@link LoginFromNewDeviceStep}.
	 *
	 * @param principalInfo the principal information (known user at this moment), must not be {@code null}
	 * @param knownUsersReader reads the valid known users, must not be {@code null}
	 * @param knownUsersWriter updates the known users in the response, must not be {@code null}
	 * @param eventFactory publishes the event for new devices, must not be {@code null}
	 * @param logger the logger, must not be {@code null}
	 */
	@Inject
	public LoginFromNewDeviceStep(Provider<PrincipalInfo> principalInfo,
			Provider<LoginFromNewDeviceKnownUsersReader> knownUsersReader,
			Provider<LoginFromNewDeviceKnownUsersWriter> knownUsersWriter,
			Provider<LoginFromNewDeviceEventFactory> eventFactory, Provider<SigningLogger> logger) {

		this.principalInfo = principalInfo;
		this.knownUsersReader = knownUsersReader;
		this.knownUsersWriter = knownUsersWriter;
		this.eventFactory = eventFactory;
		this.logger = logger;
	}

	/**
	 * Publishes the new-device event only when the user is missing from the valid known users. In
	 * both cases the known users are written back with the user seen now, so the next login from
	 * this device counts as known. Succeeds unless the user is unknown.
	 */
	@Override
	public StepResult initialize() {

		LoginFromNewDeviceKnownUsers knownUsers = knownUsersReader.get().getValidKnownUsers();

		// userId() is resolved again on each call. It throws FailureException before any log,
		// event or write if no identity is known.
		Optional<LoginFromNewDeviceUserInfo> userDeviceInfo = knownUsers.findUser(userId());
		if (userDeviceInfo.isEmpty()) {
			logger.get().log(String.format("User %s logged in from a new device.", userId().getValue()));
			eventFactory.get().publishLoggedInFromNewDeviceEvent(userId());
		} else {
			LOG.debug(String.format("User %s logged in with a device known since %s.", userId().getValue(),
					userDeviceInfo.get().createdAt().instant()));
		}

		// Runs for new and known devices alike, so every login refreshes the user's last-seen
		// time.
		knownUsersWriter.get().updateKnownUsers(knownUsers, userId());

		return stepResultFactory().success().build();
	}

	@Override
	public String getDescription() {
		return "Login From New Device Step";
	}

	/**
	 * Fails the step with FailureException when the principal has no known identity. The step must
	 * only follow identification.
	 */
	private UserId userId() {
		return principalInfo.get()
				.getKnownIdentity()
				.map(UserIdentity::id)
				.orElseThrow(() -> new FailureException("User must be known for this step."));
	}
}
