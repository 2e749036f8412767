/*
 * Implements a device-token challenge-response authentication step. initialize keeps the flow
 * waiting for a device token response. getChallenge creates a challenge for a device and stores it
 * in the step session, and checkResponseJwt verifies the signed response against that stored
 * challenge. When a user is already in the principal, the response is checked for that user;
 * otherwise the owner of the challenge's device token is looked up, identified and returned with
 * the success result. getChallenge must come before checkResponseJwt, and both methods enforce
 * that order through the session's expecting-verification state.
 */
package com.taldezo.iam.authentication.domain.model.devicetoken;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.authentication.application.configuration.devicetoken.DeviceTokenAuthStepConfig;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.CheckDeviceTokenJwtRequest;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenAuthStepSession;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenChallenge;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep;
import com.taldezo.iam.flow.shared.domain.service.devicetoken.DeviceTokenAuthenticationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

import static com.taldezo.iam.common.api.domain.model.user.ProvidedUsername.providedUsernameOf;
import static com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail.CRAM_DEVICE;
import static com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep.DeviceTokenStepChallenge.deviceTokenChallenge;
import static com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep.DeviceTokenVerificationStepActions.DEVICE_TOKEN_RESPONSE_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep.DeviceTokenVerificationStepErrors.DEVICE_TOKEN_VERIFICATION_FAILED;

@LogicForConfig(DeviceTokenAuthStepConfig.class)
public final class DeviceTokenAuthenticationStep implements DeviceTokenVerificationStep, IdentityProvidingFlowStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(DeviceTokenAuthenticationStep.class);

	/**
	 * Every collaborator is a Provider and is resolved with get() at each use, not once at
	 * construction.
	 */
	private final Provider<DeviceTokenAuthStepSession> stepSession;
	private final Provider<UserPrincipal> userPrincipal;
	private final Provider<IdentityProvidingService> identificationService;
	private final Provider<DeviceTokenAuthenticationService> deviceTokenAuthenticationService;
	private final Provider<DeviceTokenAuthStepSettings> stepSettings;

	@Builder
	@Inject
	public DeviceTokenAuthenticationStep(
			Provider<DeviceTokenAuthStepSession> stepSession,
			Provider<UserPrincipal> userPrincipal,
			Provider<IdentityProvidingService> identificationService,
			Provider<DeviceTokenAuthenticationService> deviceTokenAuthenticationService,
			Provider<DeviceTokenAuthStepSettings> stepSettings) {

		this.stepSession = stepSession;
		this.userPrincipal = userPrincipal;
		this.identificationService = identificationService;
		this.deviceTokenAuthenticationService = deviceTokenAuthenticationService;
		this.stepSettings = stepSettings;
	}

	@Override
	public Optional<StepSession> createSession() {
		return Optional.of(new DeviceTokenAuthStepSession());
	}

	@Override
	public AuthenticationStepResult initialize() {
		return stepResultFactory().stay(DEVICE_TOKEN_RESPONSE_REQUIRED).build();
	}

	@Override
	public AuthenticationStepResult getChallenge(String deviceId) {

		// For an already identified user, the device must hold an enabled and valid token for that
		// user's name. Otherwise the call fails before any challenge is created or stored.
		if (userPrincipal.get().exists() && !deviceTokenAuthenticationService.get().hasEnabledAndValidDeviceToken(userPrincipal.get().getName(), deviceId)) {
			return stepResultFactory().fail(GenericStepError.NO_VALID_TOKEN).build();
		}
		// Applies only when the setting is on and no user is identified yet: a device id with no
		// owning user fails with isFailedFactor(false). When the setting is off, an unknown device
		// still receives a challenge and fails later in checkResponseAndIdentifyUser.
		if (stepSettings.get().failOnChallengeRetrieve() && !userPrincipal.get().exists() && isUnknown(deviceId)) {
			return stepResultFactory().fail(GenericStepError.NO_VALID_TOKEN).isFailedFactor(false).build();
		}
		// A second getChallenge in the same session is rejected rather than overwriting the
		// challenge that is already stored.
		if (stepSession.get().isExpectingVerification()) {
			return stepResultFactory().failDueToUnexpectedCall("Already created a challenge for device token step session.").build();
		}

		DeviceTokenChallenge challenge = deviceTokenAuthenticationService.get().createChallenge(deviceId);
		// The stored challenge is what checkResponseJwt later verifies against; without it every
		// response call fails the session guard.
		stepSession.get().setChallenge(challenge);

		// The step stays in DEVICE_TOKEN_RESPONSE_REQUIRED and returns the challenge value and its
		// validity end to the client.
		return stepResultFactory()
				.stay(DEVICE_TOKEN_RESPONSE_REQUIRED)
				.resultData(deviceTokenChallenge(challenge.getChallenge(), challenge.getValidTo()))
				.build();
	}

	@Override
	public AuthenticationStepResult checkResponseJwt(String responseJwt) {
		// Enforces call order: a response without a preceding getChallenge in this session is an
		// unexpected call.
		if (!stepSession.get().isExpectingVerification()) {
			return stepResultFactory().failDueToUnexpectedCall("No device token challenge in session. Get a challenge first.").build();
		}
		DeviceTokenChallenge challenge = stepSession.get().retrieveChallenge();
		// Chooses the path by whether a principal exists. Example: a user already identified by an
		// earlier step follows the identified-user branch.
		if (userPrincipal.get().exists()) {
			return checkResponseForIdentifiedUser(responseJwt, challenge);
		}
		return checkResponseAndIdentifyUser(responseJwt, challenge);
	}

	private boolean isUnknown(String deviceId) {
		// A device id counts as unknown when the service finds no user holding a token for it.
		return deviceTokenAuthenticationService.get().findUserWithDeviceToken(deviceId).isEmpty();
	}

	private AuthenticationStepResult checkResponseForIdentifiedUser(String responseJwt, DeviceTokenChallenge challenge) {

		// Verification uses the principal's name, so the JWT must match that user together with
		// the stored challenge.
		if (isResponseCorrect(responseJwt, userPrincipal.get().getName(), challenge)) {
			return stepResultFactory().success().build();
		}
		return stepResultFactory().fail(DEVICE_TOKEN_VERIFICATION_FAILED).build();
	}

	private AuthenticationStepResult checkResponseAndIdentifyUser(String responseJwt, DeviceTokenChallenge challenge) {

		// The user is resolved from the device token id stored in the challenge, not from anything
		// sent with the response.
		Optional<String> username = deviceTokenAuthenticationService.get().findUserWithDeviceToken(challenge.getDeviceTokenId());
		if (username.isEmpty()) {
			LOG.info("No valid and enabled token found for device token " + challenge.getDeviceTokenId() + ".");
			return stepResultFactory().fail(DEVICE_TOKEN_VERIFICATION_FAILED).build();
		}

		// Identification runs before the JWT check. A failure is turned into a step result by the
		// shared converter, which is given DEVICE_TOKEN_RESPONSE_REQUIRED as the action.
		IdentificationResult identifyResult = identificationService.get().tryIdentify(providedUsernameOf(username.get()));
		if (identifyResult.isFailure()) {
			return IdentificationResultConverter.convertToAuthStepResult(
					identifyResult.getFailure().orElseThrow(),
					stepResultFactory(),
					DEVICE_TOKEN_RESPONSE_REQUIRED).build();
		}

		// A result that is not a failure is expected to carry an identity; if it does not, a
		// FailureException is thrown instead of a step result being returned.
		UserIdentity userIdentity = identifyResult.getUserIdentity().orElseThrow(() -> new FailureException(
				"The user named %s which was retrieved for device token %s could not be identified. Reason: %s.".formatted(
						username.get(), challenge.getDeviceTokenId(), identifyResult.getFailure().orElseThrow().error().name())));

		if (isResponseCorrect(responseJwt, username.get(), challenge)) {
			// On success, the result carries the identified user so that this step supplies the
			// identity to the flow.
			return stepResultFactory().asAuthenticationStepResult(userIdentifiedSuccessResult(userIdentity)).build();
		}
		return stepResultFactory().fail(DEVICE_TOKEN_VERIFICATION_FAILED).build();
	}

	private boolean isResponseCorrect(String responseJwt, String username, DeviceTokenChallenge challenge) {
		// The username and response JWT are packed into a request and checked together with the
		// stored challenge.
		return deviceTokenAuthenticationService.get().isDeviceTokenJwtCorrect(
				CheckDeviceTokenJwtRequest.builder(username, responseJwt).build(), challenge);
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		// The authentication method comes from the step settings, not from the step itself.
		return stepSettings.get().authenticationMethod();
	}

	@Override
	public String getDescription() {
		return "Device Token Authentication Step";
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// A new factory is created on each call, and every result from this step is tagged with
		// the CRAM_DEVICE factor detail.
		return AuthenticationStepResultFactory.forFactorDetail(CRAM_DEVICE);
	}
}
