/*
 * Runs an Airlock 2FA device activation as an authentication flow step. initialize either skips
 * activation when a registered device is found and reports success, or starts an activation
 * session, stores it in the step session and asks the client to activate. The client then polls
 * through a PollingService, which works on the session's polling cache and calls pollInternal to
 * check the enrollment status. Pending, success and expired statuses become stay, success and
 * failure results. Stay results carry extra attributes: a flow binding token if present, plus
 * either short-lived QR code exchange tokens or a static QR code challenge with an optional short
 * activation code. On success the device id is stored as a flow attribute and the success is
 * reported to the activation service.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import static com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail.PREAUTH_AIRLOCK_2FA;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.ONE_TOUCH;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStatusStep.Airlock2FAActivationStepAction.AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStatusStep.Airlock2FAActivationStepErrors.AIRLOCK_2FA_DEVICE_ACTIVATION_FAILED;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAActivationStep.Airlock2FAActivationStepAction.AIRLOCK_2FA_DEVICE_ACTIVATION_POLLING_REQUIRED;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.addEnrollmentQrCodeChallenge;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.addEnrollmentShortLivedQrCodeChallenge;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.StepResultHelper.hasSessionTimeout;
import static com.taldezo.iam.flow.types.api.domain.model.session.KnownMultiFlowType.USER_SELF_REG;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FARegisteredDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.GenericAirlock2FAActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation.Airlock2FAActivationChallenge;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation.Airlock2FAActivationStepSession;
import com.taldezo.iam.flow.shared.domain.service.PollingService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAAuthTokenIdService;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

@LogicForConfig(GenericAirlock2FAActivationStepConfig.class)
public final class Airlock2FAActivationStepImpl
        implements Airlock2FAActivationStep, AuthenticationFlowStep {

    /**
     * Keys under which addAdditionalAttributes puts the flow binding token and the short
     * activation code on stay results.
     */
    private static final String FLOW_BINDING_TOKEN_ATTRIBUTE = "flowBindingToken";
    private static final String ACTIVATION_CODE_SHORT_ATTRIBUTE = "activationCodeShort";

    private final Provider<Airlock2FAActivationService> activationService;
    private final Provider<Airlock2FAAuthTokenIdService> authTokenIdService;
    private final Provider<Airlock2FAActivationStepSession> stepSession;
    private final Provider<Airlock2FAActivationStepSettings> stepSettings;
    private final Provider<FlowAttributeRepository> attributes;
    private final Provider<Airlock2FAActivationStepSkipCheck> skipCheck;
    private final Provider<MultiFlowType> multiFlowType;
    /**
     * Built in the constructor rather than injected, because it needs method references to this
     * instance.
     */
    private final PollingService<Airlock2FAActivationStepSession, AuthenticationStepResult> pollingService;
    private final Provider<TimeProvider> timeProvider;

    @Inject
    Airlock2FAActivationStepImpl(
            Provider<Airlock2FAActivationService> activationService,
            Provider<Airlock2FAAuthTokenIdService> authTokenIdService,
            Provider<Airlock2FAActivationStepSession> stepSession,
            Provider<Airlock2FAActivationStepSettings> stepSettings,
            Provider<FlowAttributeRepository> attributes,
            Provider<Airlock2FAActivationStepSkipCheck> skipCheck,
            Provider<MultiFlowType> multiFlowType,
            Provider<TimeProvider> timeProvider) {
        this.activationService = activationService;
        this.authTokenIdService = authTokenIdService;
        this.stepSession = stepSession;
        this.stepSettings = stepSettings;
        this.attributes = attributes;
        this.skipCheck = skipCheck;
        this.multiFlowType = multiFlowType;
        // Ties polling to the session's polling cache, uses pollInternal to check the enrollment
        // and uses pollingRequiredResult for the stay answer, so both paths return the same
        // attribute-enriched result.
        this.pollingService =
                new PollingService<>(
                        Airlock2FAActivationStepSession::getPollingCache,
                        this::pollInternal,
                        this::pollingRequiredResult);
        this.timeProvider = timeProvider;
    }

    @Override
    public AuthenticationStepResult initialize() {
        // A present device means activation is not needed. No activation session is started in
        // that case, so the log data built in completeActivation gets no enrollment id.
        Optional<Airlock2FARegisteredDevice> registered = skipCheck.get().shouldSkipActivation();
        if (registered.isPresent()) {
            Airlock2FAAccountId accountId = registered.get().accountId();
            Airlock2FADeviceId deviceId = registered.get().deviceId();
            activationService
                    .get()
                    .handleSkipped(
                            Airlock2FALogData.airlock2FALogData(accountId).withDeviceId(deviceId));
            completeActivation(accountId, deviceId);
            return stepResultFactory().success().build();
        }

        Airlock2FAActivationSettings.Airlock2FAActivationSettingsBuilder activationSettingsBuilder =
                stepSettings.get().activationSettings().toBuilder();
        // toBuilder works on a copy, so the step settings stay unchanged. With short-lived QR
        // codes configured, the short activation code is switched on whatever
        // provideActivationCodeShortEnabled says.
        if (stepSettings.get().shortLivedQrCodeSettings().isPresent()) {
            activationSettingsBuilder.provideActivationCodeShortEnabled(true);
        }

        Airlock2FAActivationSession activationSession =
                activationService
                        .get()
                        .startActivation(
                                activationSettingsBuilder.build(),
                                stepSettings.get().flowBindingTokenValidity());
        // Must be stored before addAdditionalAttributes runs, because it reads the activation
        // session with orElseThrow.
        stepSession().setActivationSession(activationSession);

        return addAdditionalAttributes(
                        stepResultFactory()
                                .stay(
                                        AIRLOCK_2FA_DEVICE_ACTIVATION_REQUIRED),
                        stepSession())
                .build();
    }

    /**
     * Each step starts with an empty session; the activation session and the polling cache are
     * filled in later.
     */
    public Optional<StepSession> createSession() {
        return Optional.of(Airlock2FAActivationStepSession.emptySession());
    }

    @Override
    public AuthenticationStepResult retrieveActivationChallenge() {
        // This endpoint only serves the static QR code and URL, so with short-lived QR codes
        // configured it returns an unexpected-call failure instead.
        if (stepSettings.get().shortLivedQrCodeSettings().isPresent()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall(
                            "Deprecated challenge retrieval endpoint "
                                    + "does not support Short-Lived Online QR Codes.")
                    .build();
        }

        // Once polling has produced its final result, the challenge is no longer handed out.
        if (stepSession().getPollingCache().hasResult()) {
            return stepResultFactory()
                    .failDueToUnexpectedCall(
                            "Call is not allowed after the final polling result is ready.")
                    .build();
        }
        // Unlike pollInternal, which returns an unexpected-call failure, a missing activation
        // session here throws.
        if (stepSession().getActivationSession().isEmpty()) {
            throw new FailureException("No Airlock 2FA device activation ongoing.");
        }
        return stepResultFactory()
                .stay(AIRLOCK_2FA_DEVICE_ACTIVATION_POLLING_REQUIRED)
                .resultData(asStepResultData(stepSession().getActivationSession().get()))
                .build();
    }

    @Override
    public AuthenticationStepResult pollActivationResult(boolean queryOnly) {
        return pollingService.poll(stepSession.get(), queryOnly);
    }

    /**
     * Checks the enrollment status with the account id and activation code of the stored
     * activation session.
     */
    private AuthenticationStepResult pollInternal(Airlock2FAActivationStepSession session) {
        // Reached when polling comes before initialize has started an activation.
        if (session.getActivationSession().isEmpty()) {
            return stepResultFactory().fail(GenericStepError.UNEXPECTED_CALL).build();
        }
        Airlock2FAActivationSession activationSession = session.getActivationSession().get();
        Airlock2FAEnrollmentStatus enrollmentStatus =
                activationService
                        .get()
                        .checkEnrollmentStatus(
                                activationSession.getAccountId(),
                                activationSession.getActivationCode());
        return processEnrollmentStatus(activationSession.getAccountId(), enrollmentStatus);
    }

    private Airlock2FAActivationStepSession stepSession() {
        return stepSession.get();
    }

    private AuthenticationStepResult processEnrollmentStatus(
            Airlock2FAAccountId accountId, Airlock2FAEnrollmentStatus enrollmentStatus) {
        return switch (enrollmentStatus.getResult()) {
            // Still pending: the client gets the same stay result as before, with refreshed
            // attributes.
            case PENDING -> pollingRequiredResult(stepSession());
            case SUCCESS -> {
                // A successful status must carry a device id; orElseThrow throws if it does not.
                completeActivation(accountId, enrollmentStatus.getDeviceId().orElseThrow());
                yield stepResultFactory().success().build();
            }
            case EXPIRED -> {
                // The expiry is logged with the step session's log data, and the failure is marked
                // as not being a failed factor.
                activationService.get().handleExpired(logData());
                yield stepResultFactory()
                        .fail(AIRLOCK_2FA_DEVICE_ACTIVATION_FAILED)
                        .isFailedFactor(false)
                        .build();
            }
        };
    }

    /**
     * Also called by PollingService. For short-lived QR codes each call picks exchange tokens for
     * the current time, so repeated polls can return different codes.
     */
    private AuthenticationStepResult pollingRequiredResult(
            Airlock2FAActivationStepSession session) {
        return addAdditionalAttributes(
                        stepResultFactory().stay(AIRLOCK_2FA_DEVICE_ACTIVATION_POLLING_REQUIRED),
                        session)
                .build();
    }

    /**
     * Shared by the skip path in initialize and the SUCCESS poll case. Both pass an account id and
     * a device id.
     */
    private void completeActivation(Airlock2FAAccountId accountId, Airlock2FADeviceId deviceId) {
        // Puts or merges the activated device id into the flow attributes under the current-device
        // attribute.
        attributes
                .get()
                .putOrMergeAttribute(
                        Airlock2FACurrentDeviceIdFlowAttribute.airlock2FACurrentDeviceIdFlowAttribute(
                                deviceId));
        // Token-id usage for ONE_TOUCH is recorded for every flow type except user
        // self-registration.
        if (multiFlowType.get() != USER_SELF_REG) {
            authTokenIdService.get().handleSuccessfulUsage(ONE_TOUCH, accountId, deviceId);
        }
        // The enrollment id is added only when an activation session exists, so it is absent on
        // the skip path.
        activationService
                .get()
                .handleSuccess(
                        accountId,
                        deviceId,
                        Airlock2FALogData.airlock2FALogData(accountId)
                                .withDeviceId(deviceId)
                                .withEnrollmentIdIfPresent(
                                        stepSession()
                                                .getActivationSession()
                                                .map(Airlock2FAActivationSession::getEnrollmentId)));
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return KnownAuthenticationMethods.AIRLOCK_2FA;
    }

    @Override
    public String getDescription() {
        return "Airlock2FA Activation Step";
    }

    private Airlock2FAActivationChallenge asStepResultData(Airlock2FAActivationSession session) {
        // The QR code is turned into an image for the challenge data, together with the device
        // activation URL.
        return Airlock2FAActivationChallenge.airlock2faActivationChallenge(
                session.getAppDeviceActivationUrl(), session.getQrCode().asBufferedImage());
    }

    private AuthenticationStepResultBuilder addAdditionalAttributes(
            AuthenticationStepResultBuilder result, Airlock2FAActivationStepSession session) {
        // Requires an activation session in the step session; every caller runs only after one has
        // been stored.
        Airlock2FAActivationSession activationSession = session.getActivationSession().orElseThrow();
        // The flow binding token is added in both branches below, before the QR code data.
        activationSession
                .getFlowBindingToken()
                .ifPresent(
                        token ->
                                result.addAdditionalAttribute(
                                        FLOW_BINDING_TOKEN_ATTRIBUTE, token.token()));
        Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedQrCodeSettings =
                stepSettings
                        .get()
                        .shortLivedQrCodeSettings();
        if (shortLivedQrCodeSettings.isPresent()) {
            Duration enrollmentTimeout = stepSettings.get().enrollmentTimeout();
            // The enrollment timeout and the short-lived QR code session timeout must be equal.
            // For example, 5 minutes against 3 minutes throws a ViolationException on every stay
            // result, not when the configuration is loaded.
            if (!enrollmentTimeout.equals(shortLivedQrCodeSettings.get().sessionTimeout())) {
                throw new ViolationException(
                        "Short-lived Online QR Code timeout and enrollment timeout do not match.");
            }

            // The short-lived branch adds no short activation code and no static QR code
            // challenge.
            return addEnrollmentExchangeTokenAttributes(
                    result,
                    activationSession,
                    enrollmentTimeout,
                    shortLivedQrCodeSettings.get().validityOverlap());
        } else {
            // Static branch: the short code is added only if the activation session has one,
            // followed by the QR code challenge.
            activationSession
                    .getActivationCodeShort()
                    .ifPresent(
                            code ->
                                    result.addAdditionalAttribute(
                                            ACTIVATION_CODE_SHORT_ATTRIBUTE, code.getValue()));
            return addEnrollmentQrCodeChallenge(result, activationSession);
        }
    }

    private AuthenticationStepResultBuilder addEnrollmentExchangeTokenAttributes(
            AuthenticationStepResultBuilder result,
            Airlock2FAActivationSession activationSession,
            Duration sessionTimeout,
            Duration overlapDuration) {
        // One instant serves both the timeout check and the token selection, so the two cannot
        // disagree.
        Instant currentTime = timeProvider.get().getCurrentInstant();
        Optional<Instant> startTime = Optional.of(activationSession.getSessionStartTime());
        // On timeout, a new fail builder replaces the stay builder that was passed in, so the flow
        // binding token already added is dropped and the caller builds a failure instead of a stay
        // result.
        if (hasSessionTimeout(startTime, currentTime, sessionTimeout)) {
            return stepResultFactory().fail(AIRLOCK_2FA_DEVICE_ACTIVATION_FAILED);
        }
        // The overlap duration from the short-lived settings is passed to the helper along with
        // all exchange tokens and the current time.
        return addEnrollmentShortLivedQrCodeChallenge(
                result, activationSession.getEnrollmentExchangeTokens(), currentTime, overlapDuration);
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // Every result of this step is built for the PREAUTH_AIRLOCK_2FA factor detail; a new
        // factory is obtained on each call.
        return AuthenticationStepResultFactory.forFactorDetail(PREAUTH_AIRLOCK_2FA);
    }

    private Airlock2FALogData logData() {
        // Log data comes from the step session, not from the activation session.
        return stepSession().logData();
    }
}
