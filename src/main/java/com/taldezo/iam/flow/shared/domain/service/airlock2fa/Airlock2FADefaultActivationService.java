/*
 * Drives device activation for the current user. startActivation finds or creates the user's
 * Airlock 2FA account mapping, starts an enrollment and audit-logs it. When short-lived QR
 * settings are present it also fetches exchange tokens, then builds an activation session with the
 * QR image and an optional flow binding token. Status checks delegate to the enrollment service.
 * The handle methods record how an activation ended: success stores the device in the flow
 * attributes and publishes an event, while the other outcomes only log. Dependencies are held as
 * providers and resolved on each call.
 */
package com.taldezo.iam.flow.shared.domain.service.airlock2fa;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.elog.api.EDefaultLogType.GENERIC_LOG_TYPE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser.airlock2FAUser;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation.Airlock2FAEnrolledDevicesFlowAttribute.airlock2FAEnrolledDevicesFlowAttribute;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FALogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiDeviceManagementService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUrlConverterService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAFlowBindingService;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentSession;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService.Airlock2FAEnrollmentStatus;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Starts and completes the activation of Airlock 2FA devices for the current user.
 */
@Builder
@AllArgsConstructor(onConstructor = @__(@Inject))
public class Airlock2FADefaultActivationService implements Airlock2FAActivationService {

    /**
     * Technical logger, used only by handleFailed; audit entries go through log instead.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FADefaultActivationService.class);

    private final Provider<Airlock2FAAuthApiEnrollmentService> enrollmentService;
    private final Provider<Airlock2FAFlowBindingService> flowBindingService;
    private final Provider<Airlock2FAAuthApiDeviceManagementService> deviceManagementService;
    private final Provider<Airlock2FAUrlConverterService> urlConverterService;
    private final Provider<Airlock2FAUserRepository> airlock2FAUserRepository;
    private final Provider<QrCodeImageReader> qrCodeReader;
    private final Provider<Airlock2FAAccountDisplayNameProvider> displayNameProvider;
    /**
     * Current principal; userId() resolves it on every call, so each operation acts for whichever
     * user the provider yields at that moment.
     */
    private final Provider<UserPrincipal> user;
    private final Provider<Airlock2FADeviceEventFactory> eventFactory;
    private final Provider<FlowAttributeRepository> flowAttributes;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;
    private final Provider<TimeProvider> timeProvider;

    @Override
    public Airlock2FAActivationSession startActivation(Airlock2FAActivationSettings activationSettings,
            Duration flowBindingTokenValidity) {
        // Empty when the user has no Airlock 2FA account yet, in which case startEnrollment
        // creates one and stores the mapping.
        var airlock2FAUser = this.airlock2FAUserRepository.get().findBy(userId());
        var enrollmentSession = startEnrollment(airlock2FAUser, activationSettings);

        log("Airlock 2FA enrollment started", Airlock2FALogData.airlock2FALogData(enrollmentSession.getAccountId())
                .withProvideActivationCodeShortEnabled(activationSettings.provideActivationCodeShortEnabled())
                .withEnrollmentId(enrollmentSession.getEnrollmentId())
                .withActivationSettings(activationSettings));

        // Captured after the enrollment has started and been logged, and before any exchange
        // tokens are fetched; it ends up unchanged in the returned session.
        var activationStartTime = this.timeProvider.get().getCurrentInstant();

        // Runs only when short-lived QR settings are configured. fetchExchangeTokens throws if the
        // enrollment has no short activation code, and by then the enrollment has already been
        // started and logged.
        var tokenAnswer = activationSettings.shortLivedQrCodeSettings()
                .map(settings -> fetchExchangeTokens(settings, enrollmentSession));

        return convertToActivationSession(activationSettings, flowBindingTokenValidity, enrollmentSession, tokenAnswer,
                activationStartTime);
    }

    private Airlock2FAEnrollmentSession startEnrollment(Optional<Airlock2FAUser> airlock2FAUser,
            Airlock2FAActivationSettings activationSettings) {

        // A known user reuses the stored account id, so no new mapping is written.
        if (airlock2FAUser.isPresent()) {
            return this.enrollmentService.get().startEnrollmentForExistingUser(airlock2FAUser.get().getAccountId(),
                    activationSettings);
        }

        // For a new user the enrollment creates the account, with a display name derived from the
        // principal. The mapping is inserted only after this call returns, and the next
        // startActivation then takes the existing-user branch.
        var enrollmentSession = this.enrollmentService.get().startEnrollmentForNewUser(
                this.displayNameProvider.get().accountDisplayName(this.user.get()), activationSettings);
        var accountId = enrollmentSession.getAccountId();
        this.airlock2FAUserRepository.get().insert(airlock2FAUser(userId(), accountId));
        return enrollmentSession;
    }

    private Airlock2FAActivationSession convertToActivationSession(Airlock2FAActivationSettings activationSettings,
            Duration flowBindingTokenValidity, Airlock2FAEnrollmentSession enrollmentSession,
            Optional<Airlock2FAExchangeTokensAnswer> tokenAnswer, Instant activationStartTime) {
        var activationCode = enrollmentSession.getActivationCode();
        // The activation code must be non-null because Optional.of rejects null. A flow binding
        // token is created only when activationFlowBindingEnabled is set, using the caller's
        // validity. Without short-lived QR settings, the exchange tokens default to an empty list.
        // The QR image is read from the enrollment's QR code URL.
        return new Airlock2FAActivationSession(enrollmentSession.getAccountId(), activationCode,
                // can be null, Optional.ofNullable is here to prevent a client from throwing NPEs
                Optional.ofNullable(enrollmentSession.getActivationCodeShort()),
                enrollmentSession.getAppDeviceActivationUrl(),
                this.qrCodeReader.get().retrieveFrom(enrollmentSession.getActivationQrCodeUrl().getUrl()),
                enrollmentSession.getEnrollmentId(), Optional.of(activationCode)
                        .filter(code -> activationSettings.activationFlowBindingEnabled()).map(
                                code -> this.flowBindingService.get().flowBindingToken(code, flowBindingTokenValidity)),
                tokenAnswer.map(Airlock2FAExchangeTokensAnswer::getExchangeTokens).orElse(List.of()),
                activationStartTime);
    }

    @Override
    public Airlock2FAEnrollmentStatus checkEnrollmentStatus(Airlock2FAAccountId accountId,
            Airlock2FAActivationCode activationCode) {
        return this.enrollmentService.get().checkEnrollmentStatus(accountId, activationCode);
    }

    /**
     * Unlike checkEnrollmentStatus, the Futurae error comes back inside the Result instead of
     * being thrown, so callers can branch on it.
     */
    public Result<Airlock2FAEnrollmentStatus, FuturaeErrorResponseException> tryCheckEnrollmentStatus(
            Airlock2FAAccountId accountId, Airlock2FAActivationCode activationCode) {
        return this.enrollmentService.get().tryCheckEnrollmentStatus(accountId, activationCode);
    }

    @Override
    public void handleSuccess(Airlock2FAAccountId accountId, Airlock2FADeviceId deviceId, Airlock2FALogData logData) {
        // Adds the device id to the flow's enrolled-devices attribute, merging with any value
        // already stored. The activated event and the log entry follow.
        this.flowAttributes.get()
                .putOrMergeAttribute(airlock2FAEnrolledDevicesFlowAttribute(deviceId));
        this.eventFactory.get()
                .publishAirlock2FADeviceActivatedEvent(userId(), accountId, deviceId);

        log("Successfully activated Airlock 2FA device", logData);
    }

    @Override
    public void handleExpired(Airlock2FALogData logData) {
        log("Failed to activate Airlock 2FA device because the enrollment session has expired", logData);
    }

    /**
     * Writes the audit entries like the other handlers and also emits a warn-level technical log.
     * That technical entry carries only the message, without the user or the log data.
     */
    public void handleFailed(Airlock2FALogData logData) {
        var message = "Failed to activate Airlock 2FA device";

        // audit log
        log(message, logData);

        // tech log
        LOG.warn(GENERIC_LOG_TYPE, message);
    }

    @Override
    public void handleSkipped(Airlock2FALogData logData) {
        log("Skipping Airlock 2FA activation since there are already devices available.", logData);
    }

    private Airlock2FAExchangeTokensAnswer fetchExchangeTokens(
            Airlock2FAShortLivedOnlineQrCodeSettings settings,
            Airlock2FAEnrollmentSession enrollmentSession) {
        // Nullable, because the enrollment service may not issue a short code; the short-lived QR
        // feature depends on it.
        var activationCodeShort = enrollmentSession.getActivationCodeShort();
        if (activationCodeShort == null) {
            throw new ViolationException(
                    "Short activation code is not present. This must be enabled to use short-lived Online QR Codes during enrollment.");
        }
        // Lifetime and token count come from the settings. The URI scheme is taken from the app
        // activation URL and the domain from the universal link.
        return this.enrollmentService.get().fetchEnrollmentExchangeTokens(enrollmentSession.getAccountId(),
                activationCodeShort, settings.tokenLifetime(), settings.exchangeTokenCount(),
                enrollmentSession.getAppDeviceActivationUrl().getUriScheme(),
                enrollmentSession.getUniversalLink().getDomain());
    }

    private void log(String message, Airlock2FALogData logData) {
        // Produces, for example, "Successfully activated Airlock 2FA device (for user <quoted id>)
        // <logData>" for the signing log. The helpdesk log receives the user id as a separate
        // argument, so its text holds only the message and the log data.
        this.signingLogger.log(String.format("%s (for user %s) %s", message, quote(userId()), logData));
        this.helpdeskLogger.log(userId(), message + " " + logData);
    }

    private UserId userId() {
        // Looks up the principal on every call instead of caching the id.
        return this.user.get().getId();
    }

}
