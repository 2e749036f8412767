/*
 * Runs a two-phase Cronto device activation inside an authentication flow, either on screen or
 * started from a letter. createSession settles the mode once, from whether the user carries the
 * strong-auth tag and what the self-management service allows. initialize then either opens an
 * on-screen activation session and sends its first challenge, or asks for the letter OTP.
 * checkFirstActivationOtp stores the activation session and the second challenge in the step
 * session, and checkSecondActivationOtp and the retrieve methods depend on that state. A completed
 * activation publishes an event, writes a signing log entry and records the device in the flow
 * attributes.
 */
package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.domain.model.cronto.event.CrontoEventFactory;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.CrontoActivation1Challenge;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.cronto.CrontoActivationSession;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.api.domain.model.tag.CurrentFlowTags;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoActivationStepConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoSelfManagementService;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(CrontoActivationStepConfig.class)
public class CrontoActivationStepImpl implements CrontoActivationStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoActivationStepImpl.class);

    /**
     * Key under which the challenge is attached to stay and retry results, so the client can
     * redraw it after each answer.
     */
    private static final String ACTIVATION_CHALLENGE_ATTRIBUTE = "activationChallenge";

    /**
     * Each dependency is a Provider and is resolved with get() at each use, not held as a resolved
     * instance.
     */
    private final Provider<PrincipalInfo> user;
    private final Provider<FlowSession> flowSession;
    private final Provider<CrontoActivationStepSession> stepSession;
    private final Provider<AuthenticationMethod> authMethod;

    private final Provider<CrontoSelfManagementService> selfManagementService;
    private final Provider<CurrentFlowTags> currentTags;
    /**
     * An empty Optional means no strong-auth tag is configured, so the user is never treated as
     * strongly authenticated and the INITIAL_REGISTRATION context is used.
     */
    private final Provider<Optional<TagName>> strongAuthTagName;
    private final Provider<CrontoEventFactory> eventFactory;
    private final Provider<SigningLogger> signingLogger;

    @Inject
    public CrontoActivationStepImpl(Provider<PrincipalInfo> user, Provider<FlowSession> flowSession, Provider<CrontoActivationStepSession> stepSession,
        Provider<AuthenticationMethod> authMethod, Provider<CrontoSelfManagementService> selfManagementService,
        Provider<CurrentFlowTags> currentTags, Provider<Optional<TagName>> strongAuthTagName, Provider<CrontoEventFactory> eventFactory,
        Provider<SigningLogger> signingLogger) {
        this.user = user;
        this.flowSession = flowSession;
        this.stepSession = stepSession;
        this.authMethod = authMethod;
        this.selfManagementService = selfManagementService;
        this.currentTags = currentTags;
        this.strongAuthTagName = strongAuthTagName;
        this.eventFactory = eventFactory;
        this.signingLogger = signingLogger;
    }

    /**
     * The mode is decided here once and kept in the step session; every later method reads it from
     * there instead of asking the service again.
     */
    public Optional<StepSession> createSession() {
        CrontoActivationStepSession session = new CrontoActivationStepSession(isOnScreenActivation());
        return Optional.of(session);
    }

    @Override
    public AuthenticationStepResult initialize() {
        if (stepSession.get().isOnScreenActivation()) {
            return startOnScreenActivation();
        }
        // Letter mode makes no service call yet; the OTP from the letter starts the activation in
        // checkFirstActivationOtp.
        return stepResultFactory().stay(CrontoActivationStepActions.CRONTO_ACTIVATION_START_REQUIRED).build();
    }

    private AuthenticationStepResult startOnScreenActivation() {
        // The session is stored before the challenge goes out, because checkFirstActivationOtp
        // verifies the OTP against it; orElseThrow fails if the returned session has no first
        // challenge.
        CrontoActivationSession activationSession = selfManagementService.get().startOnScreenActivation(userId());
        stepSession.get().setActivationSession(Optional.of(activationSession));
        return stepResultFactory()
            .stay(CrontoActivationStepActions.CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED)
            .addAdditionalAttribute(ACTIVATION_CHALLENGE_ATTRIBUTE,
                toActivationChallenge(activationSession.getChallenge1().orElseThrow()))
            .build();
    }

    @Override
    public AuthenticationStepResult checkFirstActivationOtp(CrontoOtp otp) {
        // The guard becomes true only once response 1 is valid, so a wrong first OTP leaves it
        // false and the user may try again.
        if (stepSession.get().isFirstChallengeCompleted()) {
            return stepResultFactory().failDueToUnexpectedCall("First challenge has already been completed").build();
        }

        StartDeviceActivationResult result;
        // On screen, the OTP is checked against the stored session; with a letter, a new
        // activation is started from the user id and the OTP alone.
        if (stepSession.get().isOnScreenActivation()) {
            result = selfManagementService.get().verifyActivationOtp(stepSession.get().getActivationSession().orElseThrow(), otp);
        } else {
            result = selfManagementService.get().startDeviceActivation(userId(), otp);
        }

        if (!result.isSuccessful()) {
            return handleFailedActivationStart(result.getFailureReason());
        }
        // Replaces the stored session with the one from the result and stores the second
        // challenge, which is what makes isFirstChallengeCompleted true.
        addResultToStepSession(result);
        return stepResultFactory()
            .stay(CrontoActivationStepActions.CRONTO_ACTIVATION_COMPLETE_REQUIRED)
            .addAdditionalAttribute(ACTIVATION_CHALLENGE_ATTRIBUTE,
                stepSession.get().getActivationChallenge().orElseThrow()).build();
    }

    @Override
    public AuthenticationStepResult checkSecondActivationOtp(CrontoOtp otp, String deviceName) {
        if (!stepSession.get().isFirstChallengeCompleted()) {
            return stepResultFactory().failDueToUnexpectedCall("First challenge has not yet been completed").build();
        }

        Optional<CrontoActivationSession> activationSession = stepSession.get().getActivationSession();
        // The guard above ensures a session is present, since isFirstChallengeCompleted requires
        // one, so orElseThrow does not fire here.
        CompleteDeviceActivationResult result = selfManagementService.get().completeDeviceActivation(deviceName, otp, activationSession.orElseThrow());
        if (!result.isSuccessful()) {
            return handleFailedActivationComplete(result.getFailureReason());
        }

        // Order on success: publish the activation event, write the signing log, then record the
        // device in the flow session.
        CrontoDeviceToken crontoDevice = result.getDeviceToken();
        publishCrontoDeviceActivated(crontoDevice.getDeviceId());
        logCrontoActivation(crontoDevice);

        addDeviceInfo(crontoDevice.getDeviceId());

        return stepResultFactory().success().build();
    }

    @Override
    public AuthenticationStepResult retrieveFirstActivationChallenge() {
        if (stepSession.get().isFirstChallengeCompleted()) {
            return stepResultFactory().failDueToUnexpectedCall("First challenge has already been completed").build();
        }
        if (!stepSession.get().isOnScreenActivation()) {
            return stepResultFactory().failDueToUnexpectedCall("Not Cronto activation without a letter").build();
        }

        // Unlike initialize, the challenge is sent as result data rather than as an additional
        // attribute.
        return stepResultFactory().
            stay(CrontoActivationStepActions.CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED).
            resultData(toActivationChallenge(stepSession.get().getFirstActivationChallenge())).build();
    }

    @Override
    public AuthenticationStepResult retrieveSecondActivationChallenge() {
        if (!stepSession.get().isFirstChallengeCompleted()) {
            return stepResultFactory().failDueToUnexpectedCall("First challenge has not yet been completed").build();
        }
        return stepResultFactory().
            stay(CrontoActivationStepActions.CRONTO_ACTIVATION_COMPLETE_REQUIRED).
            resultData(stepSession.get().getActivationChallenge().orElseThrow()).build();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return authMethod.get();
    }

    public String getDescription() {
        return "Cronto Activation Step";
    }

    /**
     * Keeps only the base64 image of the screen cryptogram and the raw challenge string.
     */
    private static CrontoActivationChallenge toActivationChallenge(CrontoActivation1Challenge crontoChallenge) {
        return new CrontoActivationChallenge(crontoChallenge.getCryptogramForScreen().base64image(), crontoChallenge.getRawChallengeString());
    }

    /**
     * Only a wrong first OTP allows a retry; any other reason ends the step through toStepError.
     */
    private AuthenticationStepResult handleFailedActivationStart(StartDeviceActivationResult.FailureReason reason) {
        if (reason == StartDeviceActivationResult.FailureReason.CRONTO_OTP_WRONG) {
            LOG.info(String.format("User \"%s\" provided invalid first OTP while activating a new Cronto device.", userId()));
            // An on-screen retry re-sends the same first challenge from the stored session instead
            // of starting a new activation.
            if (stepSession.get().isOnScreenActivation()) {
                return stepResultFactory().failRetry(toStepError(reason),
                    CrontoActivationStepActions.CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED)
                    .addAdditionalAttribute(ACTIVATION_CHALLENGE_ATTRIBUTE,
                        toActivationChallenge(stepSession.get().getFirstActivationChallenge())).build();
            } else {
                return stepResultFactory().failRetry(toStepError(reason),
                    CrontoActivationStepActions.CRONTO_ACTIVATION_START_REQUIRED).build();
            }
        }
        return stepResultFactory().fail(toStepError(reason)).build();
    }

    private AuthenticationStepResult handleFailedActivationComplete(CompleteDeviceActivationResult.FailureReason reason) {
        // An existing device fails without retry and an invalid label is thrown as
        // FailureException; every other reason is logged as a wrong second OTP and retried with
        // the same stored second challenge.
        if (reason == CompleteDeviceActivationResult.FailureReason.CRONTO_DEVICE_ALREADY_EXISTS) {
            return stepResultFactory().fail(toStepError(reason)).build();
        }
        if (reason == CompleteDeviceActivationResult.FailureReason.INVALID_CRONTO_LABEL) {
            throw new FailureException("Invalid label returned by selfManagementService");
        }
        LOG.info(String.format("User \"%s\" provided invalid second OTP while activating a new Cronto device.", userId()));
        return stepResultFactory().failRetry(toStepError(reason),
            CrontoActivationStepActions.CRONTO_ACTIVATION_COMPLETE_REQUIRED)
            .addAdditionalAttribute(ACTIVATION_CHALLENGE_ATTRIBUTE, stepSession.get().getActivationChallenge().orElseThrow()).build();
    }

    private void addResultToStepSession(StartDeviceActivationResult result) {
        CrontoActivationStepSession session = stepSession.get();
        session.setActivationSession(Optional.of(result.getActivationSession()));
        session.setActivationChallenge(Optional.of(CrontoActivationChallenge.of(result.getActivationChallenge())));
    }

    private void publishCrontoDeviceActivated(CrontoDeviceId deviceId) {
        eventFactory.get().publishCrontoDeviceActivatedEvent(userId(), deviceId);
    }

    private void logCrontoActivation(CrontoDeviceToken device) {
        signingLogger.get().log("User \"%s\" successfully activated a new Cronto device (ID \"%s\", label \"%s\") during login",
            userId(), device.getDeviceIdForDisplay(), device.getCustomName());
    }

    private void addDeviceInfo(CrontoDeviceId deviceId) {
        // The device is recorded as used with the SCAN_TAN method, and its string form is put or
        // merged into the flow attributes as the auth token id.
        CrontoUsedDeviceInfo deviceInfo = CrontoUsedDeviceInfo.of(deviceId, CrontoChallengeResult.CrontoMethod.SCAN_TAN);
        flowSession.get().flowAttributes().putOrMergeAttribute(
            AuthTokenIdFlowSessionAttribute.authTokenIdFlowSessionAttribute(deviceInfo.toString()));
    }

    /**
     * Maps by constant name, so CRONTO_OTP_WRONG becomes
     * CrontoActivationStepErrors.CRONTO_OTP_WRONG; a reason with no constant of the same name
     * makes valueOf throw IllegalArgumentException.
     */
    private static CrontoActivationStepErrors toStepError(Enum<?> result) {
        return CrontoActivationStepErrors.valueOf(result.name());
    }

    /**
     * A strongly authenticated user asks in the MIGRATION context, any other user in
     * INITIAL_REGISTRATION, and the service decides whether on-screen activation is allowed.
     */
    private boolean isOnScreenActivation() {
        CrontoHandler.CrontoSelfRegistrationContext context = isUserStronglyAuthenticated()
            ? CrontoHandler.CrontoSelfRegistrationContext.MIGRATION
            : CrontoHandler.CrontoSelfRegistrationContext.INITIAL_REGISTRATION;
        return selfManagementService.get().canActivateDeviceOnScreen(userId(), context);
    }

    private boolean isUserStronglyAuthenticated() {
        if (strongAuthTagName.get().isEmpty()) {
            return false;
        }
        return currentTags.get().checkTagPresent(strongAuthTagName.get().get());
    }

    private UserId userId() {
        // Throws NoSuchElementException when the principal has no known identity, so every step
        // method needs an identified user.
        return user.get().getKnownIdentity().map(id -> id.id()).orElseThrow();
    }

    @Override
    public AuthenticationStepResultFactory stepResultFactory() {
        // A new factory is built on each call, and every result is tied to the CRAM_CRONTO factor
        // detail.
        return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.CRAM_CRONTO);
    }
}
