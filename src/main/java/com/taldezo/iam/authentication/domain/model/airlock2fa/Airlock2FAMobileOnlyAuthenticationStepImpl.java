/*
 * Runs an Airlock 2FA mobile-only authentication step for the current user. initialize finds the
 * user's 2FA account and pre-authenticates it. It then either ends the step at once with a failure
 * or a bypass success, or starts a mobile-only authentication and returns an approval URL. The
 * client next calls retrieveChallenge, then calls pollAuthenticationStatus repeatedly; polling
 * goes through a PollingService that calls pollInternal, which asks the authentication service for
 * the status and maps it to success, failure or a pending result. State shared between these calls
 * lives in the step session: the account ID, pre-authentication factors and devices, the Futurae
 * session, the approval URL and the device ID. On success the used device, its factors and its
 * cooldown status are saved as flow session attributes.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep.GeneralAuthenticationStepError;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAMobileOnlyAuthenticationStepConfig;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.device.KnownDeviceTypes;
import com.taldezo.iam.common.api.domain.model.device.usage.AuthenticationDeviceUsage;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceAndFactorApplicability;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileAuthUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPayloadEncryptionSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserPresenceVerification;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FACooldownInformationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FALogHelper;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAMobileOnlyChallenge;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.CommonAirlock2FAStepErrors;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesService;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStep.Airlock2FAAuthenticationStepAction.AIRLOCK_2FA_POLLING_REQUIRED;
import static com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAMobileOnlyAuthenticationStep.Airlock2FAMobileOnlyAuthenticationStepAction.AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.MOBILE_ONLY;
import static com.taldezo.iam.factor.domain.model.airlock2fa.UserStatus.DISABLED;
import static com.taldezo.iam.factor.domain.model.airlock2fa.UserStatus.LOCKED;

/**
 * Implementation of the {@link Airlock2FAMobileOnlyAuthenticationStep}.
 */
@LogicForConfig(Airlock2FAMobileOnlyAuthenticationStepConfig.class)
public final class Airlock2FAMobileOnlyAuthenticationStepImpl
		implements Airlock2FAMobileOnlyAuthenticationStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAMobileOnlyAuthenticationStepImpl.class);

	/**
	 * Action descriptions passed to the log helper for cooldown, bypass and factor-check log
	 * entries.
	 */
	private static final String AUTHENTICATION_ACTION_DESCRIPTION = "authentication";
	private static final String FACTOR_CHECK_ACTION_DESCRIPTION = "factor check";
	/**
	 * Key under which the approval URI is attached to "stay" results, both when authentication
	 * starts and while polling is still pending.
	 */
	private static final String APP_APPROVAL_URL_ATTRIBUTE = "appApprovalUrl";

	/**
	 * Collaborators held as Providers are resolved with get() at each use rather than once in the
	 * constructor.
	 */
	private final Provider<Airlock2FAMobileOnlyAuthenticationStepSettings> settings;
	private final Provider<PrincipalInfo> user;
	private final Provider<Airlock2FAAuthenticationService> service;
	private final Provider<Airlock2FAFlowSessionAttributesService> attributes;
	/**
	 * Methods that go through stepSession() need this session to be present and throw
	 * NoSuchElementException otherwise; stepResultFactory reads it directly and tolerates its
	 * absence.
	 */
	private final Provider<Optional<Airlock2FAMobileOnlyAuthenticationStepSession>> stepSession;
	private final Provider<Airlock2FAUserRepository> repository;
	private final Provider<Airlock2FALogHelper> logHelper;
	private final TimeProvider timeProvider;
	private final Provider<Airlock2FADeviceEventFactory> eventFactory;
	private final Provider<Airlock2FACooldownInformationService> cooldownService;
	private final PollingService<Airlock2FAMobileOnlyAuthenticationStepSession, AuthenticationStepResult> pollingService;

	@Inject
	public Airlock2FAMobileOnlyAuthenticationStepImpl(final Provider<Airlock2FAMobileOnlyAuthenticationStepSettings> settings,
			final Provider<PrincipalInfo> user,
			final Provider<Airlock2FAAuthenticationService> service,
			final Provider<Airlock2FAFlowSessionAttributesService> attributes,
			final Provider<Optional<Airlock2FAMobileOnlyAuthenticationStepSession>> stepSession,
			final Provider<Airlock2FAUserRepository> repository,
			final Provider<Airlock2FALogHelper> logHelper,
			final TimeProvider timeProvider,
			final Provider<Airlock2FADeviceEventFactory> eventFactory,
			final Provider<Airlock2FACooldownInformationService> cooldownService) {

		this.settings = settings;
		this.user = user;
		this.service = service;
		this.attributes = attributes;
		this.stepSession = stepSession;
		this.repository = repository;
		this.logHelper = logHelper;
		this.timeProvider = timeProvider;
		this.eventFactory = eventFactory;
		this.cooldownService = cooldownService;
		// pollingService is given the session's polling cache accessor, pollInternal as the real
		// status check and createPendingResult for building pending results.
		this.pollingService = new PollingService<>(Airlock2FAMobileOnlyAuthenticationStepSession::getPollingCache,
				this::pollInternal, this::createPendingResult);
	}

	/**
	 * Each step run starts from an empty session; initialize and the later calls fill it.
	 */
	public Optional<StepSession> createSession() {
		return Optional.of(Airlock2FAMobileOnlyAuthenticationStepSession.emptySession());
	}

	@Override
	public AuthenticationStepResult initialize() {
		// With no Airlock 2FA user for the current user, the step ends with NO_VALID_TOKEN, not
		// counted as a failed factor, before any call to the 2FA server.
		final Optional<Airlock2FAUser> account = repository.get().findBy(userId());
		if (account.isEmpty()) {
			return noValidTokenStepResult();
		}

		final Airlock2FAAccountId accountId = account.get().getAccountId();
		// Stored before pre-authentication because the cooldown-event publication and
		// saveUsedDeviceInfo later read it with orElseThrow.
		stepSession().setAccountId(accountId);

		// A present pre-authentication result ends initialization; an empty one means a usable
		// device exists, so mobile-only authentication starts.
		return preAuthenticate(accountId)
				.orElseGet(() -> startAuthentication(accountId));
	}

	private Optional<AuthenticationStepResult> preAuthenticate(final Airlock2FAAccountId accountId) {
		// The provided username comes from the known identity; if the user has no known identity,
		// orElseThrow fails here.
		final var preAuthenticationAnswer = service.get().preAuthenticate(
				new Airlock2FAPreAuthenticationData(accountId, user.get().getKnownIdentity().orElseThrow().providedUsername().getValue()));

		logHelper().logPreAuthenticationAnswerDetails(preAuthenticationAnswer);

		// AUTH leads to the device check, ALLOW to the bypass decision, DENY to a reason-specific
		// failure, and UNKNOWN to a plain authentication failure.
		return switch (preAuthenticationAnswer.getResult()) {
			case AUTH -> handlePreAuthSuccess(accountId, preAuthenticationAnswer);
			case ALLOW -> handlePreAuthAllow();
			case DENY -> handlePreAuthDeny(accountId, preAuthenticationAnswer);
			case UNKNOWN -> {
				LOG.info("Airlock 2FA account " + accountId + " is not recognized by the Futurae server.");
				yield Optional.of(authenticationFailedStepResult());
			}
		};
	}

	/**
	 * Determine, based on the pre-authentication answer, whether at least one
	 * authentication device supporting this factor can be used. For this, the
	 * pre-authentication must allow this factor and there must be an enrolled
	 * device that supports this factor which is not in cooldown. Returns an empty
	 * result if such a device exists.
	 */
	@Nonnull
	private Optional<AuthenticationStepResult> handlePreAuthSuccess(final Airlock2FAAccountId accountId, final Airlock2FAPreAuthenticationService.PreAuthenticationAnswer preAuthenticationAnswer) {
		// Stores the backend-allowed factors, the device settings and the devices applicable to
		// Mobile Only; remainingDevices and cooldownDevices are then read back from the session.
		stepSession().setPreAuthInformation(preAuthenticationAnswer.getAllowedFactors(),
				settings.get().deviceSettings(), applicableDevices(preAuthenticationAnswer, settings.get().deviceSettings().payloadEncryptionSettings()));

		// With no remaining device, an empty cooldown set means no device supports Mobile Only at
		// all (NO_VALID_TOKEN), while a non-empty one means suitable devices exist but all are in
		// cooldown (ALL_DEVICES_IN_COOLDOWN); neither counts as a failed factor.
		if (stepSession().remainingDevices().isEmpty()) {
			if (stepSession().cooldownDevices().isEmpty()) {
				LOG.info("Airlock 2FA account " + accountId + " does not allow Mobile Only authentication" +
						" factor or has no enrolled devices that support the factor Mobile Only.");
				logHelper().logFailed(Optional.of(MOBILE_ONLY), logData());
				return Optional.of(noValidTokenStepResult());
			} else {
				LOG.info("Airlock 2FA account " + accountId + " has no enrolled devices outside the cooldown period.");
				logHelper().logFailed(Optional.of(MOBILE_ONLY), logData());
				return Optional.of(noDeviceOutsideCooldownPeriodStepResult());
			}
		}
		return Optional.empty();
	}

	/**
	 * Determine whether bypass mode is allowed. If it is, no authentication using
	 * the Mobile Only factor is necessary.
	 */
	@Nonnull
	private Optional<AuthenticationStepResult> handlePreAuthAllow() {
		// With bypass enabled, the session is marked as pre-authenticated by bypass and the step
		// succeeds with no device involved; otherwise an ALLOW answer fails the step.
		if (settings.get().enableBypassMode()) {
			stepSession().setPreAuthDoneWithBypass();
			return Optional.of(bypassSucceeded());
		} else {
			return Optional.of(failedDueToBypassMode());
		}
	}

	@Nonnull
	private Optional<AuthenticationStepResult> handlePreAuthDeny(final Airlock2FAAccountId accountId, final Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
		// The failure is logged first, whichever reason follows: LOCKED gives
		// AUTH_METHOD_INACTIVE, DISABLED gives NO_VALID_TOKEN, and any other or absent status
		// gives AUTHENTICATION_FAILED.
		logHelper().logFailed(Optional.of(MOBILE_ONLY), logData());
		if (accountIsLocked(answer)) {
			LOG.info("Airlock 2FA account " + accountId + " is locked.");
			return Optional.of(authMethodInactiveStepResult());
		} else if (accountHasNoDevices(answer)) {
			LOG.info("Airlock 2FA account " + accountId + " has no enrolled devices.");
			return Optional.of(noValidTokenStepResult());
		} else {
			LOG.info("Pre-authentication Airlock 2FA account " + accountId + " denied.");
			return Optional.of(authenticationFailedStepResult());
		}
	}

	private AuthenticationStepResult authenticationFailedStepResult() {
		// Leaves isFailedFactor at the builder's default, unlike the no-token and cooldown results
		// below, which set it to false.
		return stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build();
	}

	private AuthenticationStepResult authMethodInactiveStepResult() {
		return stepResultFactory().fail(GeneralAuthenticationStepError.AUTH_METHOD_INACTIVE).build();
	}

	/**
	 * Marked as not a failed factor because the user had no usable token rather than failing a
	 * check.
	 */
	private AuthenticationStepResult noValidTokenStepResult() {
		return stepResultFactory().fail(GeneralAuthenticationStepError.NO_VALID_TOKEN)
				.isFailedFactor(false)
				.build();
	}

	private AuthenticationStepResult noDeviceOutsideCooldownPeriodStepResult() {
		return stepResultFactory().fail(CommonAirlock2FAStepErrors.ALL_DEVICES_IN_COOLDOWN)
				.isFailedFactor(false)
				.build();
	}

	private AuthenticationStepResult startAuthentication(final Airlock2FAAccountId accountId) {
		logHelper().log(String.format("Starting %s for account %s",
				"mobile-only authentication", LogUtil.quote(accountId)), logData());
		final var author = service.get();
		final var authenticationAnswer = author.authenticateWithMobileOnly(accountId, settings.get().redirectUri());
		// An immediate answer ends the step without polling; if there is none, a deferred answer
		// must be present, or orElseThrow fails.
		if (authenticationAnswer.immediate().isPresent()) {
			return handleImmediateAnswer(authenticationAnswer.immediate().get());
		} else {
			final var answer = authenticationAnswer.deferred().orElseThrow();
			// With exactly one remaining device, its ID is recorded now because only that device
			// can answer; with several, the ID comes later from the status answer in
			// handleStatusAnswer.
			Optional.of(stepSession().remainingDevices()).filter(Airlock2FADevices::hasOneDevice)
					.map(Airlock2FADevices::onlyDeviceOrThrow)
					.ifPresent(device -> stepSession().setDeviceId(device.getId()));
			stepSession().setFuturaeSession(answer.getSessionId());
			logHelper().logSessionStarted(MOBILE_ONLY, logData());

			// The URI's scheme is replaced by the configured override before it is stored;
			// retrieveChallenge and createPendingResult both reuse this stored URL.
			final Airlock2FAMobileAuthUri approvalUrl = answer.getMobileOnlyAuthUri().withScheme(settings.get().schemeOverride());
			stepSession().setApprovalUrl(approvalUrl);
			// The challenge-retrieval action tells the client to call retrieveChallenge next.
			return stepResultFactory().stay(AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED)
					.addAdditionalAttribute(APP_APPROVAL_URL_ATTRIBUTE, approvalUrl.uri())
					.build();
		}
	}

	private static Airlock2FADevices applicableDevices(Airlock2FAPreAuthenticationService.PreAuthenticationAnswer preAuthenticationAnswer, final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
		// Devices offered are those usable for factors allowed by both the backend and the
		// configuration, here only MOBILE_ONLY, under the given payload encryption settings.
		return Airlock2FADeviceAndFactorApplicability.builder()
				.allowedFactorsByBackend(preAuthenticationAnswer.getAllowedFactors())
				.allowedFactorsByConfig(Airlock2FAFactorSet.of(MOBILE_ONLY))
				.devices(preAuthenticationAnswer.getDevices())
				.payloadEncryptionSettings(payloadEncryptionSettings)
				.build().devicesForSelection();
	}

	private static boolean accountHasNoDevices(final Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
		// An absent user status counts as not disabled; a DISABLED account is reported as having
		// no enrolled devices.
		return answer.getUserStatus().map(DISABLED::equals).orElse(false);
	}

	/**
	 * An absent user status counts as not locked.
	 */
	private static boolean accountIsLocked(final Airlock2FAPreAuthenticationService.PreAuthenticationAnswer answer) {
		return answer.getUserStatus().map(LOCKED::equals).orElse(false);
	}

	@Override
	public AuthenticationStepResult retrieveChallenge() {
		// Needs startAuthentication to have stored the approval URL; calling it earlier throws
		// from orElseThrow.
		final Airlock2FAMobileAuthUri mobileAuthUri = stepSession().getApprovalUrl().orElseThrow();
		return stepResultFactory().stay(AIRLOCK_2FA_POLLING_REQUIRED)
				.resultData(new Airlock2FAMobileOnlyChallenge(mobileAuthUri))
				.build();
	}

	@Override
	public AuthenticationStepResult pollAuthenticationStatus(final boolean queryOnly) {
		// The queryOnly flag is passed through unchanged to the polling service.
		return pollingService.poll(stepSession(), queryOnly);
	}

	private AuthenticationStepResult pollInternal(final Airlock2FAMobileOnlyAuthenticationStepSession stepSession) {
		// Without a Futurae session, authentication was never started (or ended immediately), so
		// polling is rejected as an unexpected call.
		if (stepSession.getFuturaeAuthSession().isEmpty()) {
			return stepResultFactory().failDueToUnexpectedCall("No ongoing Futurae authentication session.").build();
		}
		final Airlock2FAFuturaeAuthSession futuraeAuthSession = stepSession.getFuturaeAuthSession().get();
		final var authenticationAnswer = service.get().checkAuthenticationStatus(futuraeAuthSession);
		final var stepResult = handleStatusAnswer(authenticationAnswer);
		// saveUsedDeviceInfo only acts when the result is a success.
		saveUsedDeviceInfo(stepResult);
		return stepResult;
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		return KnownAuthenticationMethods.AIRLOCK_2FA;
	}

	public String getDescription() {
		return "Airlock 2FA Mobile Only Authentication Step";
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// The factor detail is the mobile-only one once the session reports pre-authentication
		// done, and the pre-authentication one otherwise, including when no session exists.
		return stepSession.get().filter(Airlock2FAMobileOnlyAuthenticationStepSession::isPreauthDone).isPresent() ?
				AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_MOBILE_ONLY) :
				AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.PREAUTH_AIRLOCK_2FA);
	}

	private AuthenticationStepResult handleStatusAnswer(final Airlock2FAAuthenticationService.AuthenticationStatusAnswer status) {
		final var step = stepSession();
		// The reported device ID is stored before the switch so saveUsedDeviceInfo can read it
		// after a success.
		status.getDeviceId().ifPresent(step::setDeviceId);
		logHelper().logAuthenticationAnswerDetails(status, logData());
		return switch (status.getResult()) {
			case ALLOW -> {
				// ALLOW must name a device. A device in cooldown fails the step (not as a failed
				// factor) when cooldown is configured and respected; otherwise a cooldown-used
				// event is published and authentication continues. The device must also be among
				// the remaining devices, or a FailureException is thrown.
				final Airlock2FADeviceId deviceId = status.getDeviceId()
						.orElseThrow(() -> new FailureException("Expected device ID to be present, but it's missing"));
				if (step.isDeviceInCooldown(deviceId)) {
					if (settings.get().deviceSettings().cooldownSettings().cooldownConfiguredAndRespected()) {
						yield failedDueToCooldownPeriod(deviceId);
					} else {
						publishDeviceInCooldownUsedEvent(userId(), step.getAccountId().orElseThrow(), deviceId);
					}
				}
				final Airlock2FAAuthDevice device = step.remainingDevices()
						.deviceWithId(deviceId)
						.orElseThrow(() -> new FailureException("Unknown device was used for authentication."));
				yield factorCheckSucceeded(device, status.getUserPresenceVerification());
			}
			// DENY and TIMEOUT count as a failed MOBILE_ONLY factor; WAITING keeps the client
			// polling.
			case DENY, TIMEOUT -> failed(Optional.of(MOBILE_ONLY), true);
			case WAITING -> createPendingResult(step);
		};
	}

	private AuthenticationStepResult createPendingResult(final Airlock2FAMobileOnlyAuthenticationStepSession step) {
		// Each pending result carries the approval URL again so the client can still show it; it
		// throws if no URL was stored.
		return stepResultFactory().stay(AIRLOCK_2FA_POLLING_REQUIRED)
				.addAdditionalAttribute(APP_APPROVAL_URL_ATTRIBUTE, step.getApprovalUrl().orElseThrow().uri())
				.build();
	}

	private void publishDeviceInCooldownUsedEvent(final UserId userId,
			final Airlock2FAAccountId accountId, final Airlock2FADeviceId deviceId) {
		eventFactory.get().publishAirlock2FADeviceInCooldownUsed(userId, accountId, deviceId);
	}

	private AuthenticationStepResult handleImmediateAnswer(final ImmediateAuthenticationAnswer answer) {
		return switch (answer.getResult()) {
			// An immediate ALLOW is treated as a bypass and fails the step; an immediate DENY
			// fails without naming a factor and without counting as a failed factor.
			case ALLOW -> failedDueToBypassMode();
			case DENY -> failed(Optional.empty(), false);
		};
	}

	private AuthenticationStepResult factorCheckSucceeded(final Airlock2FAAuthDevice authDevice, final Optional<Airlock2FAUserPresenceVerification> userPresenceVerification) {
		// User presence verification, when reported, is added to the success log entry.
		logHelper().logSuccess(MOBILE_ONLY, authDevice, FACTOR_CHECK_ACTION_DESCRIPTION,
				logData().withUserPresenceVerificationIfPresent(userPresenceVerification));
		// The success result records which device was used and when, through deviceUsageData.
		return stepResultFactory().success()
				.deviceUsageData(deviceUsageData(authDevice))
				.build();
	}

	private AuthenticationStepResult bypassSucceeded() {
		logHelper().logSuccessfulBypass();
		return stepResultFactory().success().build();
	}

	private AuthenticationDeviceUsage deviceUsageData(final Airlock2FAAuthDevice authDevice) {
		// The timestamp comes from the injected TimeProvider rather than the system clock.
		return new AuthenticationDeviceUsage(
				KnownDeviceTypes.AIRLOCK_2FA, authDevice.getId(), timeProvider.getCurrentInstant());
	}

	private AuthenticationStepResult failedDueToCooldownPeriod(final Airlock2FADeviceId deviceId) {
		logHelper().logFailedDueToCooldownPeriod(AUTHENTICATION_ACTION_DESCRIPTION, deviceId);

		// Not counted as a failed factor, because the user approved on a device that is only
		// blocked by the cooldown rule.
		return stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED)
				.isFailedFactor(false)
				.build();
	}

	private AuthenticationStepResult failedDueToBypassMode() {
		logHelper().logFailedDueToBypassMode(AUTHENTICATION_ACTION_DESCRIPTION);

		return stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED)
				.build();
	}

	private AuthenticationStepResult failed(final Optional<Airlock2FAFactor> factor, final boolean isFailedFactor) {
		logHelper().logFailed(factor, logData());
		return stepResultFactory().fail(GeneralAuthenticationStepError.AUTHENTICATION_FAILED)
				.isFailedFactor(isFailedFactor)
				.build();
	}

	private void saveUsedDeviceInfo(final AuthenticationStepResult stepResult) {
		if (stepResult.isSuccess()) {
			final Airlock2FADeviceId deviceId = stepSession().getDeviceId();
			// Factors supported by the used device under the configured payload encryption
			// settings; if the device is not among the remaining devices, all Airlock 2FA user
			// factors are assumed.
			final var supportedFactors = stepSession().remainingDevices()
					.deviceWithId(deviceId)
					.map(device -> device.getSupportedFactors(settings.get().deviceSettings().payloadEncryptionSettings()))
					.orElse(Airlock2FAFactorSet.allAirlock2FAUserFactors());
			final var preAuthenticatedFactors = stepSession().getAllowedFactors();
			// The saved token factors are the pre-authenticated factors intersected with the
			// supported ones; for example, pre-authenticated {MOBILE_ONLY, A} and supported
			// {MOBILE_ONLY} save {MOBILE_ONLY}.
			attributes.get().saveAuthTokenId(MOBILE_ONLY, deviceId, preAuthenticatedFactors.intersect(supportedFactors));
			// The cooldown status and its end are computed by the cooldown service for this
			// account and device with the configured period, and then saved together with that
			// period.
			final var cooldownPeriodConfiguration = settings.get().deviceSettings().cooldownSettings().cooldownPeriod();
			final Airlock2FAAccountId accountId = stepSession().getAccountId().orElseThrow();
			attributes.get().saveAuthDevice(deviceId,
					cooldownService.get().determineAuthDeviceCooldownStatus(accountId, deviceId, cooldownPeriodConfiguration),
					cooldownService.get().determineAuthDeviceCooldownEnds(accountId, deviceId, cooldownPeriodConfiguration),
					cooldownPeriodConfiguration);
		}
	}

	private Airlock2FAMobileOnlyAuthenticationStepSession stepSession() {
		return stepSession.get().orElseThrow();
	}

	private Airlock2FALogHelper logHelper() {
		return logHelper.get();
	}

	private UserId userId() {
		// Throws FailureException when the current user has no known identity.
		return user.get().getKnownIdentity()
				.map(UserIdentity::id)
				.orElseThrow(() -> new FailureException("User must be known"));
	}

	private Airlock2FAAuthLogData logData() {
		// Log data comes from the session, so entries share the account context stored there.
		return stepSession().logData();
	}

}
