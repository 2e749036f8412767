package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDeviceMapifier;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceCapability;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorPriority;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMultiNumberedChallenge;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPayloadEncryptionSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FARemainingFactorsAndDevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSessionMapifier;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokenData;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAFactorInfoMapper;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOfflineQrCodeChallenge;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOnlineQrCodeChallenge;
import com.taldezo.iam.flow.shared.domain.model.mapification.Airlock2FARemainingFactorsAndDevicesMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId.airlock2FAAccountId;
import static com.taldezo.iam.base.api.domain.model.exception.FailureException.checkTrue;
import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.OFFLINE_QR_CODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.ONE_TOUCH;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.ONLINE_QR_CODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.PASSCODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FARemainingFactorsAndDevices.remainingFactorsAndDevices;
import static java.util.Optional.empty;

/** Session of {@link Airlock2FAAuthenticationStep}. */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@EqualsAndHashCode
public final class Airlock2FAAuthenticationStepSession implements StepSession {

    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAAuthenticationStepSession.class);

    /**
     * Factors outside this list are rejected by checkFactorAllowed, even if they remain after
     * intersection.
     */
    private static final List<Airlock2FAFactor> SUPPORTED_FACTORS = List.of(
            ONLINE_QR_CODE,
            ONE_TOUCH,
            OFFLINE_QR_CODE,
            PASSCODE);

    /**
     * These keys are the stored form of the session and must match between mapify and demapify.
     * Renaming one means sessions stored under the old name are no longer read back.
     */
    private static final String REMAINING_PASSCODE_CHECK_ATTEMPTS_KEY = "remainingAttempts";
    private static final String FUTURAE_SESSION_KEY = "futuraeSession";
    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String ALLOWED_FACTORS_KEY = "allowedFactors";
    private static final String ALLOWED_DEVICES_KEY = "allowedDevices";
    private static final String REMAINING_FACTORS_AND_DEVICES_KEY = "remainingFactorsAndDevices";
    private static final String OFFLINE_QR_CODE_CHALLENGE_KEY = "qrCode";
    private static final String ONLINE_QR_CODE_CHALLENGE_KEY = "onlineQrCode";
    private static final String SESSION_EXCHANGE_TOKENS_KEY = "sessionExchangeTokens";
    private static final String SESSION_START_TIME_KEY = "sessionStartTime";
    private static final String AUTHENTICATION_FACTOR_KEY = "factor";
    private static final String BYPASSED_FACTOR_KEY = "bypassed";
    private static final String LOGIN_ID_KEY = "loginId";
    private static final String MULTI_NUMBERED_CHALLENGE_KEY = "multiNumberedChallenge";

    @Getter
    private final PollingResultCache pollingCache;

    /** Number of remaining passcode check attempts. */
    private int remainingPasscodeCheckAttempts;

    /** Current Futurae session if any challenge was started. */
    private Optional<Airlock2FAFuturaeAuthSession> futuraeSession = empty();

    /** Authenticated account ID. */
    private Optional<Airlock2FAAccountId> accountId = empty();

    /** Factors allowed by the Futurae backend at the step initialization. */
    @Setter
    private Airlock2FAFactorSet factorsAllowedByBackend = Airlock2FAFactorSet.of();

    /** Airlock 2FA devices remaining after the initialization of the step. */
    private Airlock2FADevices allowedDevices = Airlock2FADevices.of();

    /** All factors which can be used for starting a new authentication and devices on which the authentication challenge can be sent. */
    private Airlock2FARemainingFactorsAndDevices remainingFactorsAndDevices = remainingFactorsAndDevices();

    /** QR code challenge for offline QR code authentication. */
    private Optional<Airlock2FAOfflineQrCodeChallenge> offlineQrCodeChallenge = empty();

    /** QR code challenge information for online QR code authentication. */
    private Optional<Airlock2FAOnlineQrCodeChallenge> onlineQrCodeChallenge = empty();

    /** Session exchange tokens of the registered devices. */
    private List<Airlock2FAExchangeTokenData> sessionExchangeTokens = Collections.emptyList();

    /** Starting time for Airlock 2FA session. */
    private Optional<Instant> sessionStartTime = empty();

    /** Type of Airlock 2FA factor used for authentication. */
    private Optional<Airlock2FAFactor> factorUsedForAuthentication = empty();

    /** Type of Airlock 2FA factor that was bypassed. */
    private Optional<Airlock2FAFactor> bypasedFactor = empty();

    /** Login ID used for 2FA authentication. */
    private Optional<String> loginId = empty();

    /** Multi-numbered challenge. */
    @Setter
    private Optional<Airlock2FAMultiNumberedChallenge> multiNumberedChallenge = empty();

    /**
     * Sets up the step session based on allowed devices and enabled factors.
     *
     * @param deviceSettings device settings for the current step
     * @param factorsFromBackend factors allowed by Futurae backend
     * @param devices allowed devices that the backend call returned
     */
    public void initializeFactorsAndDevices(
            Airlock2FADeviceSettings deviceSettings,
            Airlock2FAFactorSet factorsFromBackend,
            Airlock2FADevices devices) {

        // The backend factors are kept unfiltered, so
        // getFactorsAllowedByFuturaeAndWithCapableDevices can intersect them again against the
        // devices remaining at that later time.
        factorsAllowedByBackend = factorsFromBackend;

        Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings = deviceSettings.payloadEncryptionSettings();
        // The warning is logged only when offline QR code is configured and hardware tokens must
        // receive encrypted payloads. It does not change the result; the filtering itself happens
        // in intersectFactors below.
        if (deviceSettings.factorPriority().contains(Airlock2FAFactor.OFFLINE_QR_CODE) && payloadEncryptionSettings.requireEncryptedPayloadForHwTokens()) {
            logWarningIfUserHasQrCodeScanningHwToken(devices);
        }

        // The order matters. Remaining factors and devices are first built from the step settings,
        // then narrowed to what the backend allows, and only then copied into allowedDevices.
        // Taking allowedDevices earlier would include devices that the backend factors rule out.
        remainingFactorsAndDevices = remainingFactorsAndDevices(deviceSettings, devices);
        remainingFactorsAndDevices.intersectFactors(factorsFromBackend.factors(), payloadEncryptionSettings);
        // allowedDevices is captured once here. resolveDevice and isDeviceAllowed check against
        // it, while remainingDevices() can shrink later through selectDevice or
        // setExclusiveFactor.
        allowedDevices = remainingFactorsAndDevices.remainingDevices();
    }

    private void logWarningIfUserHasQrCodeScanningHwToken(Airlock2FADevices devices) {
        devices.stream()
                .filter(device -> device.isHardwareToken()
                        && device.getCapabilities().contains(Airlock2FADeviceCapability.QR_CODE))
                .forEach(device -> LOG.warn(
                        LogTypes.CONFIGURATION_ERROR,
                        "Factor %s is not allowed for hardware device with id \"%s\" because payload encryption is enabled and unencrypted payload for HW tokens is disabled."
                                .formatted(Airlock2FAFactor.OFFLINE_QR_CODE.getDisplayName(), device.getId())));
    }

    public void setBypassedFactor(Airlock2FAFactor factor) {
        bypasedFactor = Optional.of(factor);
    }

    /**
     * Creates empty new Airlock 2FA session.
     *
     * @return empty Airlock 2FA authentication step session
     */
    public static Airlock2FAAuthenticationStepSession emptySession() {
        // Only the polling cache is supplied; every other field keeps its declared empty default
        // until initialize or the setters fill it.
        return new Airlock2FAAuthenticationStepSession(new PollingResultCache());
    }

    /**
     * Initializes new Airlock 2FA authentication step session. Sets up the session based on values from the step settings object.
     *
     * @return initialized Airlock 2FA authentication step session
     */
    public Airlock2FAAuthenticationStepSession initialize(Airlock2FAAuthenticationStepSettings stepSettings) {
        // Only the configured factor priority is checked here, not the factors the backend allows.
        if (stepSettings.getDeviceSettings().factorPriority().contains(PASSCODE)) {
            // The counter starts one above the configured maximum of failed checks. For example, a
            // maximum of 3 gives 4, so three decrements still leave 1. When PASSCODE is not in the
            // priority list the counter keeps its default of 0.
            remainingPasscodeCheckAttempts = stepSettings.getMaxFailedPasscodeCheckAttempts() + 1;
        }
        return this;
    }

    /** Returns the remaining allowed factors. */
    public Airlock2FAFactorPriority getRemainingFactors() {
        return remainingFactorsAndDevices.factors();
    }

    /** Returns the top-priority remaining factor, or empty if there is no remaining factor. */
    public Optional<Airlock2FAFactor> topFactor() {
        return remainingFactorsAndDevices.topFactor();
    }

    /** Returns if top factor equals to the given factor. */
    public boolean topFactorEquals(Airlock2FAFactor factor) {
        // Returns false when no factor remains.
        return topFactor().map(factor::equals).orElse(false);
    }

    /** Tells if user should select the device when starting the Airlock 2FA session. */
    public boolean requiresDeviceSelection(boolean pushToAllEnabled) {
        return remainingFactorsAndDevices.requiresDeviceSelection(pushToAllEnabled);
    }

    /** Sets the account ID. */
    public void setAccountId(Airlock2FAAccountId accountId) {
        this.accountId = Optional.of(accountId);
    }

    /** Returns the account id if set, throws otherwise. */
    public Airlock2FAAccountId getAccountIdOrThrow() {
        // Throws when no account ID was set.
        return accountId.orElseThrow();
    }

    /** Returns the ID of the only available device. */
    public Airlock2FADeviceId getOnlyDeviceIdOrThrow() {
        return getOnlyDeviceOrThrow().getId();
    }

    /** Returns the only available device or throws. */
    public Airlock2FAAuthDevice getOnlyDeviceOrThrow() {
        // Throws unless exactly one device remains, as enforced by onlyDeviceOrThrow.
        return remainingDevices().onlyDeviceOrThrow();
    }

    /**
     * Returns the authentication factor detail, based on the bypassed factor or the factor used for authentication and their mapping to {@link AuthenticationFactorDetail}.
     */
    public AuthenticationFactorDetail authenticationFactorDetail() {
        // A bypassed factor takes precedence over the factor used for authentication. If neither
        // is set, the detail falls back to PREAUTH_AIRLOCK_2FA.
        return bypasedFactor.or(() -> factorUsedForAuthentication)
                .map(Airlock2FAFactorInfoMapper::authenticationFactorDetailForAirlock2FAFactor)
                .orElse(KnownAuthenticationFactorDetail.PREAUTH_AIRLOCK_2FA);
    }

    /** Sets the offline QR code challenge information raw data, holding the information required for the challenge. */
    public void setOfflineQrCodeChallenge(Airlock2FAOfflineQrCodeChallenge offlineQrCodeChallenge) {
        this.offlineQrCodeChallenge = Optional.of(offlineQrCodeChallenge);
    }

    /** Sets the online QR code challenge data. */
    public void setOnlineQrCodeChallenge(Airlock2FAOnlineQrCodeChallenge onlineQrCodeChallenge) {
        this.onlineQrCodeChallenge = Optional.of(onlineQrCodeChallenge);
    }

    /** Sets the session exchange tokens for Airlock 2FA session. */
    public void setSessionExchangeTokens(List<Airlock2FAExchangeTokenData> sessionExchangeTokens) {
        // The list is stored as given.
        this.sessionExchangeTokens = sessionExchangeTokens;
    }

    /** Sets the start time of the Airlock 2FA session. */
    public void setSessionStartTime(final Instant startTime) {
        this.sessionStartTime = Optional.of(startTime);
    }

    /** Switches to an offline mode. */
    public void switchToOfflineMode(Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // Fails unless at least one offline factor remains.
        checkTrue(canEnableOfflineMode(), "Must be possible to enable offline mode.");

        // The online QR challenge and the chosen factor belong to the online attempt. After they
        // are cleared, setFuturaeSession fails until setFactorUsedForAuthentication is called
        // again.
        onlineQrCodeChallenge = empty();
        factorUsedForAuthentication = empty();
        remainingFactorsAndDevices.switchToOffline(payloadEncryptionSettings);
    }

    /** Returns if the current mode is offline. */
    public boolean isInOfflineMode() {
        // This is also true when no factor remains at all, so it does not imply that an offline
        // factor is available.
        return !remainingFactorsAndDevices.factors().containsOnlineFactor();
    }

    /** Returns if online session may be started. */
    public boolean canStartOnlineSession() {
        return remainingFactorsAndDevices.factors().containsOnlineFactor();
    }

    /** Returns if offline mode may be enabled. */
    public boolean canEnableOfflineMode() {
        return remainingFactorsAndDevices.factors().containsOfflineFactor();
    }

    /** Reduces remaining passcode check attempts. */
    public void reduceRemainingPasscodeCheckAttempts() {
        // Decrementing is only valid while Passcode is the top remaining factor.
        checkTrue(topFactor().isPresent() && topFactor().get() == Airlock2FAFactor.PASSCODE, "Highest priority factor must be Passcode.");
        remainingPasscodeCheckAttempts--;
    }

    /**
     * Sets the Airlock Futurae session ID and authentication factor used.
     *
     * @param sessionId ID of the session created
     * @param factor authentication factor setting in started session
     */
    public void setFuturaeSession(Airlock2FASessionId sessionId, Airlock2FAFactor factor) {
        // Both the account ID and the chosen factor must already be set. The stored factor is the
        // argument, not factorUsedForAuthentication.
        checkTrue(accountId.isPresent(), "Airlock 2FA account ID expected to be set at this point");
        checkTrue(
                factorUsedForAuthentication.isPresent(),
                "Airlock 2FA authentication expected to have started at this point");
        futuraeSession = Optional.of(
                new Airlock2FAFuturaeAuthSession(accountId.orElseThrow(), sessionId, factor));
    }

    /** Clears Futurae session. */
    public void clearFuturaeSession() {
        futuraeSession = empty();
    }

    /**
     * Sets the authentication factor for the current authentication session.
     *
     * @param factor authentication factor that is allowed for this round of authentication
     */
    public void setFactorUsedForAuthentication(Airlock2FAFactor factor) {
        checkFactorAllowed(factor);
        factorUsedForAuthentication = Optional.of(factor);
    }

    /** Sets given authentication factor exclusively and filters invalid devices. */
    public void setExclusiveFactor(Airlock2FAFactor factor, Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        checkFactorAllowed(factor);
        // Narrows the remaining factors to this single factor. Devices that cannot serve it under
        // the given encryption settings drop out.
        remainingFactorsAndDevices.intersectFactors(List.of(factor), payloadEncryptionSettings);
    }

    private void checkFactorAllowed(Airlock2FAFactor factor) {
        // A factor must be both supported by this step and still among the remaining factors.
        // Either check failing rejects the call.
        checkTrue(SUPPORTED_FACTORS.contains(factor), "Factor must be supported by step.");
        checkTrue(getRemainingFactors().contains(factor), "Factor must be contained in remaining factors.");
    }

    public Airlock2FADevices remainingDevices() {
        return remainingFactorsAndDevices.remainingDevices();
    }

    public Airlock2FADevices cooldownDevices() {
        return remainingFactorsAndDevices.devicesInCooldown();
    }

    public void selectDevice(
            Airlock2FAAuthDevice device,
            Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {

        remainingFactorsAndDevices.selectDevice(device, payloadEncryptionSettings);
    }

    /** Returns the factors allowed by the backend that are supported by at least one remaining device. */
    public Airlock2FAFactorSet getFactorsAllowedByFuturaeAndWithCapableDevices(
            Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {

        // Keeps only the factors that both the backend allows and at least one remaining device
        // can perform.
        return factorsAllowedByBackend.intersect(factorsWithCapableDevices(payloadEncryptionSettings));
    }

    private Airlock2FAFactorSet factorsWithCapableDevices(Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // Collects the union of factors that any remaining device supports under the given
        // encryption settings. With no remaining devices, the set is empty.
        return Airlock2FAFactorSet.of(remainingDevices().stream()
                .flatMap(d -> d.getSupportedFactors(payloadEncryptionSettings).stream())
                .toList());
    }

    /** Resolves device from an id. */
    private Airlock2FAAuthDevice resolveDevice(Airlock2FADeviceId id) {
        // The lookup uses the devices captured at initialization, not the current remaining
        // devices. An unknown id raises FailureException.
        return allowedDevices
                .deviceWithId(id)
                .orElseThrow(() -> new FailureException("No device with id."));
    }

    public Airlock2FAAuthLogData getLogData() {
        // Requires the account ID to be set. The device ID is logged only when exactly one device
        // remains; otherwise null is passed.
        return Airlock2FAAuthLogData.airlock2FAAuthLogData(accountId.orElseThrow())
                .withDeviceId(remainingDevices().hasOneDevice() ? getOnlyDeviceIdOrThrow() : null)
                .withSessionIdIfPresent(getFuturaeSession().map(Airlock2FAFuturaeAuthSession::getSessionId));
    }

    public void selectDeviceById(Airlock2FADeviceId deviceId, Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        selectDevice(resolveDevice(deviceId), payloadEncryptionSettings);
    }

    public void setLoginId(String loginId) {
        this.loginId = Optional.of(loginId);
    }

    public boolean isDeviceInCooldown(Airlock2FADeviceId deviceId) {
        // Cooldown is checked against the current remaining state, not the devices captured at
        // initialization.
        return cooldownDevices().containsDeviceWithId(deviceId);
    }

    public boolean isDeviceAllowed(Airlock2FADeviceId deviceId) {
        // Checks membership in the devices captured at initialization.
        return allowedDevices.containsDeviceWithId(deviceId);
    }

    public MapifiedValues mapify() {
        // The putIfPresent and putIfNotEmpty calls leave out empty optionals and empty lists. Only
        // the remaining attempts and the remaining factors and devices are always written.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(REMAINING_PASSCODE_CHECK_ATTEMPTS_KEY, remainingPasscodeCheckAttempts)
                .putIfPresent(FUTURAE_SESSION_KEY, futuraeSession.map(Airlock2FAFuturaeAuthSessionMapifier::mapifyAirlock2FAFuturaeAuthSession))
                .putIfPresent(ACCOUNT_ID_KEY, accountId.map(Airlock2FAAccountId::getId))
                .putIfNotEmpty(ALLOWED_FACTORS_KEY, factorsAllowedByBackend.stream().map(Enum::name).toList())
                .putIfNotEmpty(ALLOWED_DEVICES_KEY, allowedDevices.stream().map(Airlock2FAAuthDeviceMapifier::mapifyAirlock2FAAuthDevice).toList())
                .put(REMAINING_FACTORS_AND_DEVICES_KEY, Airlock2FARemainingFactorsAndDevicesMapifier.mapify(remainingFactorsAndDevices))
                .putIfPresent(OFFLINE_QR_CODE_CHALLENGE_KEY, offlineQrCodeChallenge.map(Airlock2FAOfflineQrCodeChallenge::mapify))
                .putIfPresent(ONLINE_QR_CODE_CHALLENGE_KEY, onlineQrCodeChallenge.map(Airlock2FAOnlineQrCodeChallenge::mapify))
                .putIfNotEmpty(SESSION_EXCHANGE_TOKENS_KEY, mapifyCollection(sessionExchangeTokens, Airlock2FAExchangeTokenData::mapify))
                .putIfPresent(SESSION_START_TIME_KEY, sessionStartTime.map(MapificationUtils::mapifyInstant))
                .putIfPresent(AUTHENTICATION_FACTOR_KEY, factorUsedForAuthentication.map(Enum::name))
                .putIfPresent(BYPASSED_FACTOR_KEY, bypasedFactor.map(Enum::name))
                .putIfPresent(LOGIN_ID_KEY, loginId)
                .putIfPresent("pollingCache", pollingCache.mapify())
                .putIfPresent(MULTI_NUMBERED_CHALLENGE_KEY, multiNumberedChallenge.map(Airlock2FAMultiNumberedChallenge::value))
                .build();
    }

    public static Airlock2FAAuthenticationStepSession demapify(MapifiedValues values) {
        // Arguments are passed by position to the package-private all-args constructor, whose
        // order follows the field declarations: pollingCache first, then
        // remainingPasscodeCheckAttempts through multiNumberedChallenge. Reordering, adding or
        // removing a field silently shifts these arguments, so this list must change with the
        // fields.
        return new Airlock2FAAuthenticationStepSession(
                PollingResultCache.demapifyPollingCache(values.getOptionalValues("pollingCache")),
                values.get(REMAINING_PASSCODE_CHECK_ATTEMPTS_KEY),
                values.demapifyOptional(FUTURAE_SESSION_KEY, Airlock2FAFuturaeAuthSessionMapifier::demapifyAirlock2FAFuturaeAuthSession),
                values.transformOptional(ACCOUNT_ID_KEY, id -> airlock2FAAccountId((String) id)),
                Airlock2FAFactorSet.of(values.<String>getList(ALLOWED_FACTORS_KEY).stream().map(Airlock2FAFactor::valueOf).toList()),
                Airlock2FADevices.of(values.demapifyList(ALLOWED_DEVICES_KEY, Airlock2FAAuthDeviceMapifier::demapifyAirlock2FAAuthDevice)),
                values.demapifyValue(REMAINING_FACTORS_AND_DEVICES_KEY, Airlock2FARemainingFactorsAndDevicesMapifier::demapify),
                values.demapifyOptional(OFFLINE_QR_CODE_CHALLENGE_KEY, Airlock2FAOfflineQrCodeChallenge::demapify),
                values.demapifyOptional(ONLINE_QR_CODE_CHALLENGE_KEY, Airlock2FAOnlineQrCodeChallenge::demapify),
                values.demapifyList(SESSION_EXCHANGE_TOKENS_KEY, Airlock2FAExchangeTokenData::demapify),
                values.demapifyOptional(SESSION_START_TIME_KEY, MapificationUtils::demapifyInstant),
                values.<String>getOptional(AUTHENTICATION_FACTOR_KEY).map(Airlock2FAFactor::valueOf),
                values.<String>getOptional(BYPASSED_FACTOR_KEY).map(Airlock2FAFactor::valueOf),
                values.getOptional(LOGIN_ID_KEY),
                values.<Integer>getOptional(MULTI_NUMBERED_CHALLENGE_KEY).map(Airlock2FAMultiNumberedChallenge::new));
    }
}
