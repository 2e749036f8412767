/*
 * Runs one Cronto verification for a known user, from finding a usable device through issuing a
 * challenge to judging the answer. initiate and the two select methods go through createChallenge,
 * which stores the display message, push login id, challenge and method in the shared
 * CrontoCheckingSession. checkOtp, pollOnlineValidation and cancelValidation each need that stored
 * challenge and throw FailureException without it. Each of these three asks the handler from
 * settings for any online response before turning it, or a typed code, into a CrontoCheckResult,
 * and wrong answers are counted in the session. The session can be turned into and rebuilt from
 * MapifiedValues.
 */
package com.taldezo.iam.flow.shared.domain.service.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoMessageProvider;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.core.domain.model.cronto.CrontoCheckingSettings;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoResponse;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.authen.SimpleStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.cronto.DeviceSelectionInformation;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoLetterToken;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Optional;

public final class CrontoCheckingServiceImpl implements CrontoCheckingService {
    /**
     * One generator shared by every instance; generatePushLoginIdIfConfigured calls createString
     * with a null argument, and the pattern string is passed on unchanged.
     */
    private static final SimpleStringGenerator PUSH_LOGIN_ID_GENERATOR = new SimpleStringGenerator("{DISTINCT:8}");

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoCheckingServiceImpl.class);

    private final CrontoCheckingSettings settings;
    /**
     * Mutable state for this one verification, given from outside rather than built here; every
     * step below reads or writes it, so calls on the same verification must share the same session
     * object.
     */
    private final CrontoCheckingSession session;
    private final PrincipalInfo user;
    private final CrontoMessageProvider messageProvider;
    private final CrontoMethodAndDeviceSelectionHandler selectionHandler;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    public CrontoCheckingServiceImpl(SigningLogger signingLogger,
                                     CrontoCheckingSettings settings,
                                     CrontoCheckingSession session,
                                     PrincipalInfo user,
                                     CrontoMessageProvider messageProvider,
                                     CrontoMethodAndDeviceSelectionHandler selectionHandler,
                                     HelpdeskLogger helpdeskLogger) {
        this.signingLogger = signingLogger;
        this.settings = settings;
        this.session = session;
        this.user = user;
        this.messageProvider = messageProvider;
        this.selectionHandler = selectionHandler;
        this.helpdeskLogger = helpdeskLogger;
    }

    /**
     * Builds an empty session whose retry limit comes from settings. For example, with a limit of
     * 3, wrong answers one to three still allow a retry and the fourth ends the verification,
     * because increaseNumberOfTries tests tries > max.
     */
    public static CrontoCheckingSession createNewSession(CrontoCheckingSettings settings) {
        return new CrontoCheckingSession(settings.getMaxResponseRetries());
    }

    @Override
    public CrontoInitCheckResult initiate(Optional<CrontoUsedDeviceInfo> authTokenId) {
        // Device checks run first, so a user without a suitable device gets an init failure and no
        // challenge or session state is created.
        Optional<CrontoInitCheckResult> noSuitableDeviceResult = createFailedResultIfUserHasNoSuitableDevice();
        if (noSuitableDeviceResult.isPresent()) {
            return noSuitableDeviceResult.get();
        }
        DeviceSelectionInformation usableDevices = createDeviceSelectionInformation(authTokenId, Optional.empty());
        // When the handler cannot settle on one device, only the choices are returned and the
        // session stays empty, so selectPushDevice can still be called afterwards.
        if (usableDevices.isUserChoiceRequired()) {
            return CrontoInitCheckResult.initSelection(usableDevices.getDeviceChoices());
        }
        return CrontoInitCheckResult.initChallenge(
                createChallenge(usableDevices));
    }

    /**
     * The id is only offered when the setting is on; createChallenge also drops it for non-push
     * challenges.
     */
    private Optional<String> generatePushLoginIdIfConfigured() {
        if (settings.isShowLoginIdOnPush()) {
            return Optional.of(PUSH_LOGIN_ID_GENERATOR.createString(null));
        }
        return Optional.empty();
    }

    private DeviceSelectionInformation createDeviceSelectionInformation(Optional<CrontoUsedDeviceInfo> requestedDeviceInfo,
                                                                       Optional<String> selectedDeviceId) {
        // Passes the user id from the known identity along with the requested device and selected
        // id; initiate passes no selected id, and selectPushDevice passes no requested device.
        return selectionHandler.createDeviceSelectionInformation(requestedDeviceInfo, userId(), selectedDeviceId);
    }

    @Override
    public PushDeviceSelectionResult selectPushDevice(String selectionId) {
        // The session's display message is only set by createChallenge, so this check ties device
        // selection to the time before any challenge was issued.
        ViolationException.checkNotPresent(session.getDisplayMessage(), "Cannot select device after authentication is initiated");
        DeviceSelectionInformation usableDevices = createDeviceSelectionInformation(Optional.empty(), Optional.of(selectionId));
        // A selection id that still leaves more than one choice returns the choices again as a
        // selection failure, and no challenge is created.
        if (usableDevices.isUserChoiceRequired()) {
            return PushDeviceSelectionResult.selectionFailure(usableDevices.getDeviceChoices());
        }
        return PushDeviceSelectionResult.selectionSuccess(createChallenge(usableDevices));
    }

    @Override
    public PushDeviceSelectionResult selectOffline() {
        // No device lookup happens here; a non-push selection with SCAN_TAN is built directly.
        return PushDeviceSelectionResult.selectionSuccess(
                createChallenge(DeviceSelectionInformation.createNonPushSelection(Optional.of(CrontoChallengeResult.CrontoMethod.SCAN_TAN)))); //offline can only mean ScanTAN
    }

    @Override
    public CrontoCheckResult checkOtp(CrontoOtp otp) {
        // A challenge exists only after createChallenge; calling this first throws
        // FailureException.
        CrontoChallenge challenge = session.getCrontoChallenge().orElseThrow(() -> new FailureException("No challenge in session"));

        // A device outcome that is already stored and not valid, such as a rejection on the
        // device, takes precedence over the typed code. An empty or valid online state gives an
        // empty Optional here, so the typed code is still evaluated.
        Optional<CrontoCheckResult> onlineResult = queryTokenState(challenge).flatMap(this::createResultIfFailedOnlineValidation);
        if (onlineResult.isPresent()) {
            return onlineResult.get();
        }
        CrontoResponse resp = getResponseFromCode(challenge, otp);
        // Typing a code for an online-validation challenge ends the online path: the token is
        // deleted and the method becomes SCAN_TAN, so the result and registerSuccessfulDeviceUsage
        // both see SCAN_TAN.
        if (challenge.isOnlineValidation()) {
            deleteChallengeToken(challenge);
            session.setMethod(CrontoChallengeResult.CrontoMethod.SCAN_TAN);
        }

        return createResultFromResponse(resp);
    }

    private CrontoResponse getResponseFromCode(CrontoChallenge challenge, CrontoOtp otp) {
        return settings.getCrontoHandler().getResponseFromCode(challenge, otp);
    }

    @Override
    public CrontoCheckResult pollOnlineValidation() {
        CrontoChallenge challenge = session.getCrontoChallenge().orElseThrow(() -> new FailureException("No challenge in session"));
        Optional<CrontoResponse> onlineResponse = queryTokenState(challenge);
        if (onlineResponse.isEmpty()) {
            // No online response yet: the token is kept so the caller can poll again, and the
            // result carries the method stored by createChallenge.
            return CrontoCheckResult.checkFailure(CheckFailureCode.PENDING, session.getMethod().orElseThrow());
        }
        // Once a response exists, the token is removed before evaluating, so it is gone whether
        // the outcome is a failure or a success.
        deleteChallengeToken(challenge);

        Optional<CrontoCheckResult> failedOnline = createResultIfFailedOnlineValidation(onlineResponse.get());
        if (failedOnline.isPresent()) {
            return failedOnline.get();
        }
        return createResultFromResponse(onlineResponse.get());
    }

    @Override
    public CrontoCheckResult cancelValidation() {
        CrontoChallenge challenge = session.getCrontoChallenge().orElseThrow(() -> new FailureException("No challenge in session"));
        // The state is queried before the token is deleted, so a failure already recorded on the
        // device is reported instead of CANCELED. A valid online response maps to empty here, so
        // the call still ends as CANCELED.
        Optional<CrontoCheckResult> failedOnline = queryTokenState(challenge).flatMap(this::createResultIfFailedOnlineValidation);
        deleteChallengeToken(challenge);
        if (failedOnline.isPresent()) {
            return failedOnline.get();
        }
        helpdeskLogger.log(userId(), "Canceled Cronto verification.");
        signingLogger.log("User " + LogUtil.quote(userId()) + " canceled Cronto verification.");
        // Both loggers record the cancel before the failure is returned; the method must already
        // be in the session.
        return CrontoCheckResult.checkFailure(CheckFailureCode.CANCELED, session.getMethod().orElseThrow());
    }

    /**
     * The checks run in a fixed order, and the first match wins. Letters without devices give
     * ACTIVATION_REQUIRED. A push-only setting without an active push device gives NO_PUSH_DEVICE.
     * Otherwise, no active token gives NO_ACTIVE_DEVICE. A user with neither devices nor letters
     * skips the first check and falls to the later ones.
     */
    private Optional<CrontoInitCheckResult> createFailedResultIfUserHasNoSuitableDevice() {
        List<CrontoDeviceToken> devices = settings.getCrontoHandler().getAllDevicesForUser(userId());
        List<CrontoLetterToken> letters = settings.getCrontoHandler().getAllLettersForUser(userId());
        if (devices.isEmpty() && !letters.isEmpty()) {
            return optionalResult(InitFailureCode.ACTIVATION_REQUIRED);
        }
        if (settings.isAuthenticatePushDevicesOnly() && !selectionHandler.hasActivePushDevice(userId())) {
            LOG.info("The user with username " + LogUtil.quote(userId().getValue())
                    + " does not have an active push-enabled device but the configuration allows only push devices");
            return optionalResult(InitFailureCode.NO_PUSH_DEVICE);
        }
        if (!settings.getCrontoHandler().hasActiveToken(userId())) {
            return optionalResult(InitFailureCode.NO_ACTIVE_DEVICE);
        }
        return Optional.empty();
    }

    private Optional<CrontoInitCheckResult> optionalResult(InitFailureCode code) {
        return Optional.of(CrontoInitCheckResult.initFailure(code));
    }

    private CrontoServiceChallenge createChallenge(DeviceSelectionInformation deviceSelectionInformation) {
        boolean isPush = deviceSelectionInformation.isPush();
        // The filter removes a configured login id from non-push challenges, so only push
        // challenges carry one.
        Optional<String> loginId = generatePushLoginIdIfConfigured().filter(x -> isPush);
        CrontoTransactionInformation message = messageProvider.generateCrontoMessage(loginId);
        // Both values must be stored before the create methods run, because those methods read the
        // display message and push login id back from the session, and the message lookup throws
        // if it is empty.
        session.setPushLoginId(loginId);
        session.setDisplayMessage(message);
        // Push-to-all wins over a single push device and is only considered for push selections;
        // anything that is not push becomes an image challenge.
        if (isPush && deviceSelectionInformation.isPushToAll()) {
            CrontoServiceChallenge pushChallengeResult = createResultWithPushToAllChallenge(deviceSelectionInformation.getSelectedDevices());
            LOG.info(String.format("Created push to all Cronto challenge for user \"%s\"", userId().getValue()));
            return pushChallengeResult;
        }
        if (isPush) {
            CrontoServiceChallenge pushChallengeResult = createResultWithPushChallenge(deviceSelectionInformation.getSinglePushDevice());
            LOG.info(String.format("Created push Cronto challenge for user \"%s\"", userId().getValue()));
            return pushChallengeResult;
        }
        CrontoServiceChallenge nonPushChallengeResult = createResultWithNonPushChallenge(deviceSelectionInformation);
        LOG.info(String.format("Created non-push Cronto challenge for user \"%s\"", userId().getValue()));
        return nonPushChallengeResult;
    }

    private CrontoServiceChallenge createResultWithNonPushChallenge(DeviceSelectionInformation deviceSelectionInformation) {
        // Uses the Cronto method from the selection, e.g. SCAN_TAN from selectOffline. Push
        // information is still generated, from whatever login id the session holds.
        CrontoChallengeResult result = settings.getCrontoHandler().createImageChallenge(
                userId(),
                deviceSelectionInformation.getCrontoMethod(),
                session.getDisplayMessage().orElseThrow(() -> new FailureException("Must have display message to create image challenge")),
                messageProvider.generateCrontoPushInformation(session.getPushLoginId()));
        return updateAuthenticationSessionAndCreateResult(result);
    }

    private CrontoServiceChallenge createResultWithPushChallenge(CrontoDeviceToken selectedDevice) {
        CrontoChallengeResult result = createPushChallengeResult(selectedDevice);
        return updateAuthenticationSessionAndCreateResult(result);
    }

    private CrontoServiceChallenge createResultWithPushToAllChallenge(List<CrontoDeviceToken> deviceChoices) {
        CrontoChallengeResult result = createPushToAllChallengeResult(deviceChoices);
        return updateAuthenticationSessionAndCreateResult(result);
    }

    /**
     * Later steps call getMethod().orElseThrow(), so a handler result without a method fails here
     * with NoSuchElementException rather than later.
     */
    private CrontoServiceChallenge updateAuthenticationSessionAndCreateResult(CrontoChallengeResult result) {
        session.setCrontoChallenge(result.getChallenge());
        session.setMethod(result.getMethod().orElseThrow());
        return new CrontoServiceChallenge(result.getChallenge(), result.getMethod(), result.getDevices(), session.getPushLoginId());
    }

    private CrontoChallengeResult createPushToAllChallengeResult(List<CrontoDeviceToken> deviceChoices) {
        // Sends the same challenge to every device in the list, with the challenge type from
        // settings.
        return settings.getCrontoHandler().createPushChallengeAndSendToAllDevices(
                userId(),
                deviceChoices,
                settings.getChallengeType(),
                session.getDisplayMessage().orElseThrow(() -> new FailureException("Must have display message to create push challenge")),
                messageProvider.generateCrontoPushInformation(session.getPushLoginId()));
    }

    private CrontoChallengeResult createPushChallengeResult(CrontoDeviceToken selectedDevice) {
        // Sends the challenge to one chosen device only; the inputs are otherwise the same as in
        // the push-to-all case.
        return settings.getCrontoHandler().createPushChallenge(
                userId(),
                selectedDevice,
                settings.getChallengeType(),
                session.getDisplayMessage().orElseThrow(() -> new FailureException("Must have display message to create push challenge")),
                messageProvider.generateCrontoPushInformation(session.getPushLoginId()));
    }

    /**
     * Any response that is not valid marks the session as failed for good, so no retry follows. A
     * rejection maps to CANCELED and is logged. Other invalid responses go through
     * createResultFromResponse, where the failed flag is already set and so yields WRONG_NO_RETRY.
     */
    private Optional<CrontoCheckResult> createResultIfFailedOnlineValidation(CrontoResponse onlineResponse) {
        if (onlineResponse.isValid()) {
            return Optional.empty();
        }
        session.setFailedDefinitely();
        if (onlineResponse.isRejected()) {
            helpdeskLogger.log(userId(), "Canceled Cronto verification on device.");
            signingLogger.log("User " + LogUtil.quote(userId()) + " canceled Cronto verification on device");
            return Optional.of(CrontoCheckResult.checkFailure(CheckFailureCode.CANCELED, session.getMethod().orElseThrow()));
        }
        return Optional.of(createResultFromResponse(onlineResponse));
    }

    private void deleteChallengeToken(CrontoChallenge challenge) {
        settings.getCrontoHandler().deleteChallengeToken(challenge);
    }

    private CrontoCheckResult createResultFromResponse(CrontoResponse response) {
        // Invalid answers count against the retry limit; valid ones go on to the device checks.
        if (!response.isValid()) {
            LOG.info(String.format("Received invalid Cronto response for user \"%s\"", userId().getValue()));
            return createResponseWrongResult(session);
        }
        return handleCorrectOtp(response);
    }

    private UserId userId() {
        // Every handler call goes through this, so an unknown identity throws FailureException on
        // the first use.
        return user.getKnownIdentity().map(UserIdentity::id).orElseThrow(() -> new FailureException("User ID must be known"));
    }

    /**
     * An empty Optional means no online response is available; pollOnlineValidation reports that
     * as PENDING.
     */
    private Optional<CrontoResponse> queryTokenState(CrontoChallenge challenge) {
        return settings.getCrontoHandler().queryChallengeTokenState(challenge);
    }

    /**
     * Increments the count before testing it. With a limit of 2, the first and second wrong
     * answers give WRONG_RETRY and the third gives WRONG_NO_RETRY. A session already marked failed
     * always gives WRONG_NO_RETRY.
     */
    private static CrontoCheckResult createResponseWrongResult(CrontoCheckingSession session) {
        session.increaseNumberOfTries();
        if (session.isFailedDefinitely()) {
            return CrontoCheckResult.checkFailure(CheckFailureCode.WRONG_NO_RETRY, session.getMethod().orElseThrow());
        } else {
            return CrontoCheckResult.checkFailure(CheckFailureCode.WRONG_RETRY, session.getMethod().orElseThrow());
        }
    }

    /**
     * The blocked check comes before usage is recorded, so a blocked device is never registered as
     * used. A valid response must carry a device id, otherwise NoSuchElementException is thrown.
     */
    private CrontoCheckResult handleCorrectOtp(CrontoResponse response) {
        if (settings.getCrontoHandler().isBlocked(userId(), response.getDeviceId().orElseThrow())) {
            return CrontoCheckResult.checkFailure(CheckFailureCode.DEVICE_BLOCKED, session.getMethod().orElseThrow());
        }
        // Whether online validation was used is taken from the session method, so after checkOtp
        // switches to SCAN_TAN, that method's value is passed.
        settings.getCrontoHandler().registerSuccessfulDeviceUsage(userId(),
                response.getDeviceId().orElseThrow(), session.getMethod().orElseThrow().isOnlineValidation(), signingLogger);
        return CrontoCheckResult.checkSuccess(response.getDeviceId().orElseThrow(), session.getMethod().orElseThrow());
    }

    /**
     * demapify calls the private all-arguments constructor by position, in field declaration
     * order, so reordering or adding fields changes what it must pass.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static final class CrontoCheckingSession implements Mapifiable {
        /**
         * These strings are the keys written by mapify and read by demapify; renaming one means
         * values written with the old key are no longer found.
         */
        private static final String MAX_RETRIES_KEY = "maxRetries";
        private static final String LOGIN_ID_KEY = "loginId";
        private static final String MESSAGE_KEY = "message";
        private static final String MSG_DETAILS_KEY = "details";
        private static final String MSG_AMOUNT_KEY = "amount";
        private static final String MSG_CURRENCY_KEY = "currency";
        private static final String MSG_AMOUNT_LABEL_KEY = "amountLabel";
        private static final String CHALLENGE_KEY = "challenge";
        private static final String METHOD_KEY = "method";
        private static final String NUM_TRIES_KEY = "tries";
        private static final String FAILED_KEY = "failed";

        @Getter
        private final int maxResponseRetries;
        @Getter
        @Setter
        private Optional<String> pushLoginId = Optional.empty();
        @Getter
        private Optional<CrontoTransactionInformation> displayMessage = Optional.empty();
        @Getter
        private Optional<CrontoChallenge> crontoChallenge = Optional.empty();
        @Getter
        private Optional<CrontoChallengeResult.CrontoMethod> method = Optional.empty();
        @Getter
        private int numberOfTries;
        @Getter
        private boolean failedDefinitely;

        public CrontoCheckingSession(int maxResponseRetries) {
            this.maxResponseRetries = maxResponseRetries;
        }

        /**
         * Once set, failedDefinitely is never cleared, either here or by setFailedDefinitely.
         */
        public void increaseNumberOfTries() {
            this.numberOfTries++;
            if (numberOfTries > maxResponseRetries) {
                failedDefinitely = true;
            }
        }

        /**
         * Optional.of rejects null with NullPointerException, so the display message cannot be
         * reset to empty this way; the same holds for the challenge and the method.
         */
        public void setDisplayMessage(CrontoTransactionInformation message) {
            this.displayMessage = Optional.of(message);
        }

        public void setCrontoChallenge(CrontoChallenge challenge) {
            this.crontoChallenge = Optional.of(challenge);
        }

        public void setMethod(CrontoChallengeResult.CrontoMethod crontoMethod) {
            this.method = Optional.of(crontoMethod);
        }

        public void setFailedDefinitely() {
            this.failedDefinitely = true;
        }

        @Override
        public MapifiedValues mapify() {
            Mapifier mapifier = Mapifier.getInstance();
            return MapifiedValuesBuilder.mapifiedValues()
                    .put(MAX_RETRIES_KEY, maxResponseRetries)
                    .putIfPresent(LOGIN_ID_KEY, pushLoginId)
                    .putIfPresent(MESSAGE_KEY, displayMessage.map(CrontoCheckingSession::mapifyMessage))
                    .putIfPresent(CHALLENGE_KEY, crontoChallenge.map(mapifier::mapify))
                    .putIfPresent(METHOD_KEY, method.map(Enum::name))
                    .put(NUM_TRIES_KEY, numberOfTries)
                    .put(FAILED_KEY, failedDefinitely)
                    .build();
        }

        /**
         * Details are always written; amount, currency and amount label only when present.
         */
        private static MapifiedValues mapifyMessage(CrontoTransactionInformation message) {
            return MapifiedValuesBuilder.mapifiedValues()
                    .put(MSG_DETAILS_KEY, message.getDetails())
                    .putIfPresent(MSG_AMOUNT_KEY, message.getAmount())
                    .putIfPresent(MSG_CURRENCY_KEY, message.getCurrency())
                    .putIfPresent(MSG_AMOUNT_LABEL_KEY, message.getAmountLabel())
                    .build();
        }

        /**
         * Mirrors mapify: missing optional keys become empty Optionals, and a stored method name
         * that matches no enum constant makes valueOf throw IllegalArgumentException.
         */
        public static CrontoCheckingSession demapify(MapifiedValues values) {
            Mapifier mapifier = Mapifier.getInstance();
            return new CrontoCheckingSession(
                    values.get(MAX_RETRIES_KEY),
                    values.getOptional(LOGIN_ID_KEY),
                    values.demapifyOptional(MESSAGE_KEY, CrontoCheckingSession::demapifyMessage),
                    values.demapifyOptional(CHALLENGE_KEY, mapifier::demapify),
                    values.getOptional(METHOD_KEY).map(v -> CrontoChallengeResult.CrontoMethod.valueOf((String)v)),
                    values.get(NUM_TRIES_KEY),
                    values.get(FAILED_KEY));
        }

        /**
         * Rebuilds the message through its builder; details must be present, while the other three
         * values may be absent.
         */
        private static CrontoTransactionInformation demapifyMessage(MapifiedValues values) {
            return CrontoTransactionInformation.builder()
                    .details(values.get(MSG_DETAILS_KEY))
                    .amount(values.getOptional(MSG_AMOUNT_KEY))
                    .currency(values.getOptional(MSG_CURRENCY_KEY))
                    .amountLabel(values.getOptional(MSG_AMOUNT_LABEL_KEY))
                    .build();
        }
    }
}
