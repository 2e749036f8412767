/*
 * Runs a recovery step for a user who already has an Airlock 2FA account, tied to one of that
 * user's registered devices. The step must be driven in order. initialize stores the account id in
 * the step session, and startRecovery needs it. startRecovery stores the single matching device,
 * and pollRecoveryResult needs that device. Each poll re-reads the user's devices through
 * fetchUserInfo and finishes once some device reports it was migrated from the stored one. On
 * success it records the new device as the current device and reports the success to the token and
 * activation services.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFlowBindingToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FALogHelper;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUserInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2faRecoveryTrustedSessionBindingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FACurrentDeviceIdFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FARecoveryFlowBindingSettings;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FARecoveryFlowBindingStep;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FARecoveryFlowBindingStepSession;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAAuthTokenIdService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

@LogicForConfig(Airlock2faRecoveryTrustedSessionBindingStepConfig.class)
public class Airlock2FARecoveryFlowBindingStepImpl
		implements Airlock2FARecoveryFlowBindingStep, AuthenticationMethodVerifyingFlowStep {

	/**
	 * Key under which the flow binding token string is added to the step result's additional
	 * attributes, only when startRecovery obtains a token.
	 */
	private static final String FLOW_BINDING_TOKEN_ATTRIBUTE = "flowBindingToken";

	/**
	 * Dependencies are held as providers and resolved with get() at each use rather than once at
	 * construction.
	 */
	private final Provider<Airlock2FAActivationService> activationService;
	private final Provider<Airlock2FAFlowBindingService> flowBindingService;
	private final Provider<Airlock2FAUserRepository> repository;
	private final Provider<PrincipalInfo> user;
	private final Provider<Airlock2FARecoveryFlowBindingSettings> settings;
	private final Provider<AuthenticationMethod> authMethod;
	private final Provider<Airlock2FARecoveryFlowBindingStepSession> stepSession;
	private final Provider<Airlock2FAAuthTokenIdService> authTokenIdService;
	private final Provider<Airlock2FAUserInformationService> userInformationService;
	private final Provider<FlowAttributeRepository> attributes;
	private final Provider<Airlock2FALogHelper> log;

	@Inject
	public Airlock2FARecoveryFlowBindingStepImpl(Provider<Airlock2FAActivationService> activationService,
			Provider<Airlock2FAFlowBindingService> flowBindingService, Provider<Airlock2FAUserRepository> repository,
			Provider<PrincipalInfo> user, Provider<Airlock2FARecoveryFlowBindingSettings> settings,
			Provider<AuthenticationMethod> authMethod,
			Provider<Airlock2FARecoveryFlowBindingStepSession> stepSession,
			Provider<Airlock2FAAuthTokenIdService> authTokenIdService,
			Provider<Airlock2FAUserInformationService> userInformationService,
			Provider<FlowAttributeRepository> attributes, Provider<Airlock2FALogHelper> log) {
		this.activationService = activationService;
		this.flowBindingService = flowBindingService;
		this.repository = repository;
		this.user = user;
		this.settings = settings;
		this.authMethod = authMethod;
		this.stepSession = stepSession;
		this.authTokenIdService = authTokenIdService;
		this.userInformationService = userInformationService;
		this.attributes = attributes;
		this.log = log;
	}

	@Override
	public AuthenticationStepResult initialize() {
		// userId() throws FailureException when the principal has no known identity, so this step
		// cannot run for an anonymous user.
		Optional<Airlock2FAUser> account = repository.get().findBy(userId());
		// No Airlock 2FA account for the user ends the step with NO_VALID_TOKEN instead of asking
		// for devices.
		if (account.isEmpty()) {
			return stepResultFactory().fail(AuthenticationFlowStep.GeneralAuthenticationStepError.NO_VALID_TOKEN)
					.build();
		}
		// The account id must be stored here, because fetchUserInfo reads it with
		// getAccountIdOrThrow in both startRecovery and pollRecoveryResult.
		stepSession().setAccountId(account.get().getAccountId());
		return stepResultFactory()
				.stay(Airlock2FARecoveryFlowBindingStepAction.AIRLOCK_2FA_RECOVERY_DEVICES_REQUIRED)
				.build();
	}

	/**
	 * The match runs over the user's devices and keeps those whose id is in the submitted list.
	 * For example, if the user owns A and B, submitting [B, C] yields [B] and recovery starts,
	 * while [A, B] or [C] or an empty list fail.
	 */
	public StepResult startRecovery(List<Airlock2FADeviceId> deviceIds) {
		// exactly one of the given devices must belong to the user
		List<Airlock2FADeviceId> devicesIntersection = fetchUserInfo()
				.getAuthDevices()
				.stream()
				.map(Airlock2FAAuthDevice::getId)
				.filter(deviceIds::contains)
				.toList();

		// Both zero matches and more than one match are rejected with the same error, so the
		// stored device is never ambiguous.
		if (devicesIntersection.size() != 1) {
			return stepResultFactory()
					.fail(Airlock2FARecoveryFlowBindingStepError.AIRLOCK_2FA_RECOVERY_DEVICES_INVALID)
					.build();
		}

		Airlock2FADeviceId deviceId = devicesIntersection.getFirst();
		stepSession().setDevice(deviceId);
		// The log line lists every submitted id, including ones that did not match the user's
		// devices.
		log.get()
				.log("Starting recovery of Airlock 2FA devices: "
						+ String.join(", ", deviceIds.stream().map(Airlock2FADeviceId::id).toList()));
		// Only the matched device is passed, not the full submitted list. The token attribute is
		// added only when the service returns a token.
		Optional<Airlock2FAFlowBindingToken> token = flowBindingService.get()
				.tryGetRecoveryFlowBindingToken(List.of(deviceId),
						settings.get().flowBindingTokenValidity()).peek();

		if (token.isPresent()) {
			return recoveryRequired().addAdditionalAttribute(FLOW_BINDING_TOKEN_ATTRIBUTE, token.get().token())
					.build();
		}

		return recoveryRequired().build();
	}

	/**
	 * While no device on the user has migratedFrom equal to the stored device, the step stays in
	 * AIRLOCK_2FA_RECOVERY_REQUIRED so the client keeps polling. The first match ends the step
	 * through handleSuccess with the new device.
	 */
	public StepResult pollRecoveryResult() {
		// A poll before a successful startRecovery is reported as an unexpected call rather than
		// as a recovery failure.
		if (stepSession().getDeviceId().isEmpty()) {
			return stepResultFactory().failDueToUnexpectedCall("Devices must be provided before polling.").build();
		}

		// Cannot throw here, because the emptiness check above already returned.
		Airlock2FADeviceId deviceId = stepSession().getDeviceIdOrThrow();
		Airlock2FAUserInformation userInfo = fetchUserInfo();

		// recovery is done once a device has been migrated from the selected one
		return userInfo.getAuthDevices()
				.stream()
				.filter(d -> d.getMigratedFrom().isPresent() && d.getMigratedFrom().get().equals(deviceId))
				.findAny()
				.map(migratedTo -> handleSuccess(migratedTo.getId(), userInfo))
				.orElse(recoveryRequired().build());
	}

	/**
	 * Throws if the account id was never set by initialize, or if the user information service
	 * returns nothing for that account.
	 */
	private Airlock2FAUserInformation fetchUserInfo() {
		return userInformationService.get().getUser(stepSession().getAccountIdOrThrow()).orElseThrow();
	}

	/**
	 * Returns the builder rather than a built result, so startRecovery can attach the token
	 * attribute before building.
	 */
	private AuthenticationStepResultBuilder recoveryRequired() {
		return stepResultFactory().stay(Airlock2FARecoveryFlowBindingStepAction.AIRLOCK_2FA_RECOVERY_REQUIRED);
	}

	/**
	 * deviceId here is the migrated-to device, not the device stored in the step session. It
	 * becomes the flow's current device, its successful one-touch usage is recorded, and
	 * activation success is logged with the account and that device.
	 */
	private AuthenticationStepResult handleSuccess(Airlock2FADeviceId deviceId,
			Airlock2FAUserInformation userInfo) {
		attributes.get()
				.putOrMergeAttribute(Airlock2FACurrentDeviceIdFlowAttribute.airlock2FACurrentDeviceIdFlowAttribute(
						deviceId));
		authTokenIdService.get().handleSuccessfulUsage(Airlock2FAFactor.ONE_TOUCH, userInfo, deviceId);
		activationService.get()
				.handleSuccess(userInfo.getAccountId(), deviceId,
						Airlock2FALogData.airlock2FALogData(userInfo.getAccountId()).withDeviceId(deviceId));
		return stepResultFactory().success().build();
	}

	private Airlock2FARecoveryFlowBindingStepSession stepSession() {
		return stepSession.get();
	}

	/**
	 * Each call creates a fresh, empty session; the account id and device are only filled in later
	 * by initialize and startRecovery.
	 */
	public Optional<StepSession> createSession() {
		return Optional.of(new Airlock2FARecoveryFlowBindingStepSession());
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// Every result of this step is built against the same factor detail,
		// CRAM_AIRLOCK_2FA_ACTIVATION.
		return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_ACTIVATION);
	}

	@Override
	public String getDescription() {
		return "Airlock 2FA Recovery Trusted Session Binding Step";
	}

	private UserId userId() {
		return user.get()
				.getKnownIdentity()
				.map(UserIdentity::id)
				.orElseThrow(() -> new FailureException("User must be known"));
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		return authMethod.get();
	}
}
