/*
 * Holds the changing state of one second-factor approval step: the account id, the online and
 * offline server sessions, the current challenge data, the allowed devices and the remaining
 * factors and devices. initializeFactorsAndDevices seeds the remaining factors and devices and the
 * allowed devices. Later calls narrow that same remaining object by device selection, an exclusive
 * factor or a switch to offline mode, and queries such as topFactor and canEnableOfflineMode read
 * from it. setAccountId must run before setOnlineSession or setOfflineSession. mapify and demapify
 * turn the whole state into MapifiedValues and back.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDeviceMapifier;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenId;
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
import com.taldezo.iam.flow.shared.domain.model.mapification.Airlock2FAOnlineApprovalSessionMapifier;
import com.taldezo.iam.flow.shared.domain.model.mapification.Airlock2FARemainingFactorsAndDevicesMapifier;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;
import com.google.common.base.Preconditions;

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

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.elog.api.LogTypes.CONFIGURATION_ERROR;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceCapability.QR_CODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.MOBILE_ONLY;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.OFFLINE_QR_CODE;
import static com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOnlineApprovalSession.onlineApprovalSession;

/**
 * Step session holding the state of an Airlock 2FA approval, for online and offline factors.
 */
@EqualsAndHashCode
@RequiredArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class Airlock2FAApprovalStepSession implements StepSession {

    /**
     * Used only by logWarningIfUserHasQrCodeScanningHwToken.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAApprovalStepSession.class);
    /**
     * Keys shared by mapify and demapify; each key must be the same in both methods. The polling
     * cache uses the literal key "pollingCache" in both places instead of a constant.
     */
    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String ONLINE_SESSION_KEY = "onlineSession";
    private static final String OFFLINE_SESSION_KEY = "offlineSession";
    private static final String ONLINE_QR_CODE_CHALLENGE_KEY = "onlineQrCode";
    private static final String MOBILE_ONLY_CHALLENGE_KEY = "mobileOnly";
    private static final String OFFLINE_QR_CODE_CHALLENGE_KEY = "offlineQrCode";
    private static final String SESSION_EXCHANGE_TOKENS_KEY = "sessionExchangeTokens";
    private static final String SESSION_START_TIME_KEY = "sessionStartTime";
    private static final String ALLOWED_DEVICES_KEY = "allowedDevices";
    private static final String REMAINING_FACTORS_AND_DEVICES_KEY = "remainingFactorsAndDevices";
    private static final String BYPASSED_FACTOR_KEY = "bypassed";
    private static final String MULTI_NUMBERED_CHALLENGE_KEY = "multiNumberedChallenge";

    /**
     * Empty until setAccountId; getAccountIdOrThrow, and through it getLogData, throw
     * NoSuchElementException while it is empty.
     */
    @Getter
    private Optional<Airlock2FAAccountId> accountId = Optional.empty();

    /**
     * Holds the Airlock2FAFuturaeAuthSession wrapped by onlineApprovalSession;
     * getOnlineSessionOrThrow unwraps it again. clearOnlineSession empties it together with both
     * online challenges.
     */
    @Getter
    private Optional<Airlock2FAOnlineApprovalSession> onlineSession = Optional.empty();

    /**
     * setOfflineSession always builds it with factor OFFLINE_QR_CODE. clearOfflineSession empties
     * only this field.
     */
    @Getter
    private Optional<Airlock2FAFuturaeAuthSession> offlineSession = Optional.empty();

    /**
     * Contains the current online QR code challenge data.
     */
    @Getter
    private Optional<Airlock2FAOnlineQrCodeChallenge> onlineQrCodeChallenge = Optional.empty();

    /**
     * Contains the current mobile only challenge data.
     */
    @Getter
    private Optional<Airlock2FAMobileOnlyChallenge> mobileOnlyChallenge = Optional.empty();

    /**
     * Setting it empties onlineQrCodeChallenge. Neither clearOnlineSession nor clearOfflineSession
     * touches it.
     */
    @Getter
    private Optional<Airlock2FAOfflineQrCodeChallenge> offlineQrCodeChallenge = Optional.empty();

    /**
     * The setter keeps the given list reference as it is. mapify writes the key only when the list
     * is not empty.
     */
    @Getter
    private List<Airlock2FAExchangeTokenData> sessionExchangeTokens = Collections.emptyList();

    @Getter
    private Optional<Instant> sessionStartTime = Optional.empty();

    /**
     * Devices allowed for the current authentication, set in
     * {@link #initializeFactorsAndDevices(Airlock2FADeviceSettings, Airlock2FAFactorSet, Airlock2FADevices)}.
     */
    @Getter
    private Airlock2FADevices allowedDevices = Airlock2FADevices.of();

    /**
     * Starts as an empty object from the no-argument factory. initializeFactorsAndDevices replaces
     * it; intersectFactors, selectDevice and switchToOffline are then called on it in place.
     * mapify always writes it, with put rather than putIfPresent.
     */
    @Getter
    private Airlock2FARemainingFactorsAndDevices remainingFactorsAndDevices = Airlock2FARemainingFactorsAndDevices.remainingFactorsAndDevices();

    /**
     * Factor set via {@link #setBypassedFactor(Airlock2FAFactor)}; takes precedence over the top factor in
     * {@link #authenticationFactorDetail()}.
     */
    @Getter
    private Optional<Airlock2FAFactor> bypasedFactor = Optional.empty();

    /**
     * The only final field without an initializer, so it is the single argument of the
     * required-args constructor that emptySession calls.
     */
    @Getter
    private final PollingResultCache pollingCache;

    /**
     * Written by mapify as its value() and rebuilt from an Integer with the constructor in
     * demapify.
     */
    @Getter
    @Setter
    private Optional<Airlock2FAMultiNumberedChallenge> multiNumberedChallenge = Optional.empty();

    /**
     * Creates a session without any state and with an empty polling cache.
     */
    public static Airlock2FAApprovalStepSession emptySession() {
        // Every Optional field starts empty, the list starts empty, and the devices and remaining
        // factors start from their empty factories.
        return new Airlock2FAApprovalStepSession(new PollingResultCache());
    }

    /**
     * Initializes the remaining factors and devices from the device settings, restricted to the factors
     * from the backend, and sets the allowed devices accordingly.
     */
    public void initializeFactorsAndDevices(Airlock2FADeviceSettings deviceSettings, Airlock2FAFactorSet factorsFromBackend, Airlock2FADevices devices) {
        // The encryption settings are read once and used both for the warning check and for
        // intersectFactors.
        Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings = deviceSettings.payloadEncryptionSettings();
        // The check only logs when OFFLINE_QR_CODE is in the configured priority and encrypted
        // payloads are required for hardware tokens; this branch changes no state.
        if (deviceSettings.factorPriority().contains(OFFLINE_QR_CODE) && payloadEncryptionSettings.requireEncryptedPayloadForHwTokens()) {
            logWarningIfUserHasQrCodeScanningHwToken(devices);
        }
        // Builds a new object from the settings and devices, so any earlier device selection or
        // factor restriction is discarded.
        remainingFactorsAndDevices = Airlock2FARemainingFactorsAndDevices.remainingFactorsAndDevices(deviceSettings, devices);
        // Keeps only the configured factors that the backend also reports, using the encryption
        // settings.
        remainingFactorsAndDevices.intersectFactors(factorsFromBackend.factors(), payloadEncryptionSettings);
        // allowedDevices is assigned only here and in demapify. selectDeviceById and
        // isDeviceAllowed search it, not remainingDevices().
        allowedDevices = remainingFactorsAndDevices.remainingDevices();
    }

    /**
     * Logs one CONFIGURATION_ERROR warning per device that is a hardware token and has the QR_CODE
     * capability. The warning names the factor's display name and the device id.
     */
    private void logWarningIfUserHasQrCodeScanningHwToken(Airlock2FADevices devices) {
        devices.stream().filter(device -> device.isHardwareToken() && device.getCapabilities().contains(QR_CODE))
                .forEach(device -> LOG.warn(CONFIGURATION_ERROR, "Factor %s is not allowed for hardware device with id \"%s\" because payload encryption is enabled and unencrypted payload for HW tokens is disabled."
                        .formatted(OFFLINE_QR_CODE.getDisplayName(), device.getId())));
    }

    /**
     * Sets the factor with which the bypass is done.
     */
    public void setBypassedFactor(Airlock2FAFactor factor) {
        // Passing null empties the field, so authenticationFactorDetail falls back to the top
        // factor again.
        bypasedFactor = Optional.ofNullable(factor);
    }

    /**
     * Delegates, passing the push-to-all flag through unchanged.
     */
    public boolean requiresDeviceSelection(boolean pushToAllEnabled) {
        return remainingFactorsAndDevices.requiresDeviceSelection(pushToAllEnabled);
    }

    /**
     * Returns the remaining devices.
     */
    public Airlock2FADevices remainingDevices() {
        return remainingFactorsAndDevices.remainingDevices();
    }

    /**
     * Returns the devices currently in cooldown.
     */
    public Airlock2FADevices cooldownDevices() {
        return remainingFactorsAndDevices.devicesInCooldown();
    }

    public void setAccountId(Airlock2FAAccountId id) {
        // Optional.of throws NullPointerException for a null id.
        this.accountId = Optional.of(id);
    }

    public void setOnlineSession(Airlock2FASessionId sessionId, Airlock2FAFactor factor) {
        // Throws IllegalStateException when setAccountId has not run, because the session is built
        // from the stored account id.
        Preconditions.checkState(accountId.isPresent(), "Airlock 2FA account ID expected to be set at this point");

        // The caller chooses the factor here, unlike the offline session, whose factor is fixed.
        this.onlineSession = Optional.of(onlineApprovalSession(
                new Airlock2FAFuturaeAuthSession(accountId.get(), sessionId, factor)));
    }

    public void setOnlineQrCodeChallenge(Airlock2FAOnlineQrCodeChallenge challenge) {
        this.onlineQrCodeChallenge = Optional.of(challenge);
    }

    public void setMobileOnlyChallenge(Airlock2FAMobileOnlyChallenge challenge) {
        this.mobileOnlyChallenge = Optional.of(challenge);
    }

    public void setSessionExchangeTokens(List<Airlock2FAExchangeTokenData> sessionExchangeTokens) {
        // Stores the reference without copying.
        this.sessionExchangeTokens = sessionExchangeTokens;
    }

    public void setSessionStartTime(Instant sessionStartTime) {
        // Optional.of rejects null.
        this.sessionStartTime = Optional.of(sessionStartTime);
    }

    public void setOfflineSession(Airlock2FASessionId sessionId) {
        // Same precondition as setOnlineSession: the account id must already be set.
        Preconditions.checkState(accountId.isPresent(), "Airlock 2FA account ID expected to be set at this point");

        this.offlineSession = Optional.of(new Airlock2FAFuturaeAuthSession(accountId.get(), sessionId, OFFLINE_QR_CODE));
    }

    /**
     * Returns the remaining factors that can be still used.
     */
    public Airlock2FAFactorPriority getRemainingFactors() {
        // Returns the same value as getFactors.
        return remainingFactorsAndDevices.factors();
    }

    /**
     * Returns the top remaining factor, if any.
     */
    public Optional<Airlock2FAFactor> topFactor() {
        return remainingFactorsAndDevices.topFactor();
    }

    /**
     * Checks whether the top factor equals the given factor.
     */
    public boolean topFactorEquals(Airlock2FAFactor otherFactor) {
        // Yields false when no top factor exists, for example when the intersection left no
        // factors.
        return topFactor().map(otherFactor::equals).orElse(false);
    }

    /**
     * Return account id or fail if not available.
     */
    public Airlock2FAAccountId getAccountIdOrThrow() {
        // Throws NoSuchElementException when setAccountId has not run.
        return accountId.orElseThrow();
    }

    /**
     * Check if account id is set.
     */
    public boolean isAccountIdPresent() {
        return accountId.isPresent();
    }

    public boolean isOnlineSessionPresent() {
        return onlineSession.isPresent();
    }

    public boolean isOfflineSessionPresent() {
        return offlineSession.isPresent();
    }

    public Airlock2FAFuturaeAuthSession getOnlineSessionOrThrow() {
        // Throws NoSuchElementException when no online session is set; otherwise returns the
        // wrapped Futurae session.
        return onlineSession.orElseThrow().getSession();
    }

    public Airlock2FAFuturaeAuthSession getOfflineSessionOrThrow(){
        // Throws NoSuchElementException when no offline session is set.
        return offlineSession.orElseThrow();
    }

    public void clearOfflineSession() {
        // Leaves the challenges and the online session untouched.
        offlineSession = Optional.empty();
    }

    /**
     * Clears the online session together with the online QR code and mobile only challenges.
     */
    public void clearOnlineSession() {
        // The two challenges below belong to the online session, so they are emptied with it.
        onlineSession = Optional.empty();
        onlineQrCodeChallenge = Optional.empty();
        mobileOnlyChallenge = Optional.empty();
    }

    /**
     * Sets the data for the offline QR code challenge and clears the online QR code challenge.
     */
    public void setOfflineQrCodeChallenge(Airlock2FAOfflineQrCodeChallenge offlineQrCodeChallenge) {
        this.offlineQrCodeChallenge = Optional.of(offlineQrCodeChallenge);
        // Only one QR code challenge is kept: the offline one replaces the online one.
        this.onlineQrCodeChallenge = Optional.empty();
    }

    /**
     * Switches the remaining factors to offline. Only allowed if offline mode can be enabled.
     */
    public void switchToOfflineMode(Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // Throws IllegalStateException while MOBILE_ONLY is the top factor or when no offline
        // factor remains.
        Preconditions.checkState(canEnableOfflineMode());
        remainingFactorsAndDevices.switchToOffline(payloadEncryptionSettings);
    }

    /**
     * Selects the given device in the remaining factors and devices.
     */
    public void selectDevice(Airlock2FAAuthDevice device, Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // Works on remainingFactorsAndDevices and does not change allowedDevices.
        remainingFactorsAndDevices.selectDevice(device, payloadEncryptionSettings);
    }

    /**
     * Selects a device and adjusts the topFactor if required based on the given {@link Airlock2FAAuthTokenId}.
     */
    public void selectBasedOnAuthTokenId(Airlock2FAAuthTokenId authTokenId, Airlock2FADeviceSettings settings) {
        // Looks the device up among the remaining devices, not among allowedDevices. An unknown id
        // is silently skipped.
        remainingDevices().deviceWithId(authTokenId.deviceId())
                .ifPresent(device -> selectDevice(device, settings.payloadEncryptionSettings()));

        // Example: a token with login factor MOBILE_ONLY and device D1, under settings that list
        // MOBILE_ONLY, first selects D1 and then narrows the factors to MOBILE_ONLY.
        // setExclusiveFactor still fails if that selection already removed MOBILE_ONLY.
        if (authTokenId.loginFactor() == MOBILE_ONLY && settings.factorPriority().contains(MOBILE_ONLY)) {
            setExclusiveFactor(MOBILE_ONLY, settings.payloadEncryptionSettings());
        }
    }

    /**
     * Provide access to the remaining factor priority.
     */
    public Airlock2FAFactorPriority getFactors() {
        // Returns the same value as getRemainingFactors.
        return remainingFactorsAndDevices.factors();
    }

    /**
     * Returns the only remaining device or throws an error if there is not exactly one.
     */
    public Airlock2FAAuthDevice getOnlyDeviceOrThrow() {
        // Reads the remaining devices, not allowedDevices.
        return remainingFactorsAndDevices.remainingDevices().onlyDeviceOrThrow();
    }

    /**
     * Returns the authentication factor detail of the bypassed factor, or else of the top factor.
     * If neither is set, {@link KnownAuthenticationFactorDetail#PREAUTH_AIRLOCK_2FA} is returned.
     */
    public AuthenticationFactorDetail authenticationFactorDetail() {
        // Example: with no bypassed factor and top factor X, the result is the detail mapped from
        // X. With a bypassed factor B, B wins whatever the top factor is. With both empty, the
        // result is PREAUTH_AIRLOCK_2FA.
        return bypasedFactor.or(() -> remainingFactorsAndDevices.topFactor())
                .map(Airlock2FAFactorInfoMapper::authenticationFactorDetailForAirlock2FAFactor)
                .orElse(KnownAuthenticationFactorDetail.PREAUTH_AIRLOCK_2FA);
    }

    /**
     * Restricts the remaining factors to the given factor, which must be contained in them.
     */
    public void setExclusiveFactor(Airlock2FAFactor factor, Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // Fails with FailureException unless the factor is already among the remaining factors, so
        // this call can only narrow the factors and never add one back.
        FailureException.checkTrue(remainingFactorsAndDevices.factors().contains(factor), "Factor must be contained in remaining factors.");
        // Intersecting with a one-element list leaves at most that single factor.
        remainingFactorsAndDevices.intersectFactors(List.of(factor), payloadEncryptionSettings);
    }

    /**
     * Check if offline mode could be enabled - this is possible if no mobile only approval is ongoing and an
     * offline factor remains.
     */
    public boolean canEnableOfflineMode() {
        // Example: when the top factor is MOBILE_ONLY this is false even if an offline factor
        // remains; otherwise it depends only on an offline factor remaining.
        return !isMobileOnlyApprovalOngoing() && remainingFactorsAndDevices.factors().containsOfflineFactor();
    }

    /**
     * Checks if this session is currently in offline mode, i.e. no online factor remains.
     */
    public boolean isOfflineModeEnabled() {
        // Reads the remaining factors only; the offline session and challenges do not affect the
        // result.
        return !remainingFactorsAndDevices.factors().containsOnlineFactor();
    }

    /**
     * Checks if this current state is currently waiting to approve for MOBILE_ONLY.
     */
    public boolean isMobileOnlyApprovalOngoing() {
        // False when no top factor exists.
        return topFactorEquals(MOBILE_ONLY);
    }

    /**
     * Selects the allowed device with the given id; fails if there is no such device.
     */
    public void selectDeviceById(Airlock2FADeviceId deviceId, Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // Unlike selectBasedOnAuthTokenId, an unknown id fails here instead of being ignored.
        selectDevice(resolveDevice(deviceId), payloadEncryptionSettings);
    }

    private Airlock2FAAuthDevice resolveDevice(Airlock2FADeviceId deviceId) {
        // Searches allowedDevices, the set fixed by initializeFactorsAndDevices, so a device that
        // later selection dropped can still be resolved.
        return allowedDevices.deviceWithId(deviceId).orElseThrow(() -> new FailureException("No device with id."));
    }

    /**
     * Provide access to logging informations.
     */
    public Airlock2FAAuthLogData getLogData() {
        // A device id is logged only when exactly one device remains, so onlyDeviceOrThrow cannot
        // throw here.
        Optional<Airlock2FADeviceId> singleRemainingDevice = Optional.of(remainingFactorsAndDevices.remainingDevices())
                .filter(Airlock2FADevices::hasOneDevice)
                .map(devices -> devices.onlyDeviceOrThrow().getId());

        // Prefers the online session id and uses the offline one only when no online session
        // exists.
        Optional<Airlock2FASessionId> sessionId = onlineSession
                .map(session -> session.getSession().getSessionId())
                .or(() -> offlineSession.map(Airlock2FAFuturaeAuthSession::getSessionId));

        // If there is an onlineSession, and also an offlineSession, we want to log the offline
        // session id as the fallback.
        Optional<Airlock2FASessionId> fallbackSessionId = offlineSession.filter(session -> onlineSession.isPresent())
                .map(Airlock2FAFuturaeAuthSession::getSessionId);

        // Throws NoSuchElementException before the account id is set. Example: with both sessions
        // set, the session id is the online one and the fallback is the offline one; with only an
        // offline session, that id is the session id and there is no fallback.
        return Airlock2FAAuthLogData.airlock2FAAuthLogData(getAccountIdOrThrow())
                .withDeviceIdIfPresent(singleRemainingDevice)
                .withSessionIdIfPresent(sessionId)
                .withFallbackSessionIdIfPresent(fallbackSessionId);
    }

    public boolean isDeviceInCooldown(Airlock2FADeviceId deviceId) {
        // Checks the cooldown devices of the remaining factors and devices, not allowedDevices.
        return cooldownDevices().containsDeviceWithId(deviceId);
    }

    public boolean isDeviceAllowed(Airlock2FADeviceId deviceId) {
        // Checks only the set fixed at initialization, not the current remaining devices.
        return allowedDevices.containsDeviceWithId(deviceId);
    }

    /**
     * Empty Optionals and empty lists are left out of the map, while remainingFactorsAndDevices is
     * always written. The bypassed factor is stored by its enum name.
     */
    public MapifiedValues mapify() {
        return mapifiedValues()
                .putIfPresent(ACCOUNT_ID_KEY, accountId.map(Airlock2FAAccountId::getId))
                .putIfPresent(ONLINE_SESSION_KEY, onlineSession.map(Airlock2FAOnlineApprovalSessionMapifier::mapifyAirlock2FAOnlineApprovalSession))
                .putIfPresent(OFFLINE_SESSION_KEY, offlineSession.map(Airlock2FAFuturaeAuthSessionMapifier::mapifyAirlock2FAFuturaeAuthSession))
                .putIfPresent(ONLINE_QR_CODE_CHALLENGE_KEY, onlineQrCodeChallenge.map(Airlock2FAOnlineQrCodeChallenge::mapify))
                .putIfPresent(MOBILE_ONLY_CHALLENGE_KEY, mobileOnlyChallenge.map(Airlock2FAMobileOnlyChallenge::mapify))
                .putIfPresent(OFFLINE_QR_CODE_CHALLENGE_KEY, offlineQrCodeChallenge.map(Airlock2FAOfflineQrCodeChallenge::mapify))
                .putIfNotEmpty(SESSION_EXCHANGE_TOKENS_KEY, mapifyCollection(sessionExchangeTokens, Airlock2FAExchangeTokenData::mapify))
                .putIfPresent(SESSION_START_TIME_KEY, sessionStartTime.map(MapificationUtils::mapifyInstant))
                .putIfNotEmpty(ALLOWED_DEVICES_KEY, allowedDevices.stream().map(Airlock2FAAuthDeviceMapifier::mapifyAirlock2FAAuthDevice).toList())
                .put(REMAINING_FACTORS_AND_DEVICES_KEY, Airlock2FARemainingFactorsAndDevicesMapifier.mapify(remainingFactorsAndDevices))
                .putIfPresent(BYPASSED_FACTOR_KEY, bypasedFactor.map(Enum::name))
                .putIfPresent("pollingCache", pollingCache.mapify())
                .putIfPresent(MULTI_NUMBERED_CHALLENGE_KEY, multiNumberedChallenge.map(Airlock2FAMultiNumberedChallenge::value))
                .build();
    }

    /**
     * The arguments are passed by position to the package-level all-args constructor, which Lombok
     * orders by field declaration. Their order here must follow the fields from accountId to
     * multiNumberedChallenge. The bypassed factor is rebuilt with Enum.valueOf, which throws
     * IllegalArgumentException for a name that is not a constant.
     */
    public static Airlock2FAApprovalStepSession demapify(MapifiedValues mapifiedValues) {
        return new Airlock2FAApprovalStepSession(
                mapifiedValues.transformOptional(ACCOUNT_ID_KEY, Airlock2FAAccountId::airlock2FAAccountId),
                mapifiedValues.demapifyOptional(ONLINE_SESSION_KEY, Airlock2FAOnlineApprovalSessionMapifier::demapifyAirlock2FAOnlineApprovalSession),
                mapifiedValues.demapifyOptional(OFFLINE_SESSION_KEY, Airlock2FAFuturaeAuthSessionMapifier::demapifyAirlock2FAFuturaeAuthSession),
                mapifiedValues.demapifyOptional(ONLINE_QR_CODE_CHALLENGE_KEY, Airlock2FAOnlineQrCodeChallenge::demapify),
                mapifiedValues.demapifyOptional(MOBILE_ONLY_CHALLENGE_KEY, Airlock2FAMobileOnlyChallenge::demapify),
                mapifiedValues.demapifyOptional(OFFLINE_QR_CODE_CHALLENGE_KEY, Airlock2FAOfflineQrCodeChallenge::demapify),
                mapifiedValues.demapifyList(SESSION_EXCHANGE_TOKENS_KEY, Airlock2FAExchangeTokenData::demapify),
                mapifiedValues.demapifyOptional(SESSION_START_TIME_KEY, MapificationUtils::demapifyInstant),
                Airlock2FADevices.of(mapifiedValues.demapifyList(ALLOWED_DEVICES_KEY, Airlock2FAAuthDeviceMapifier::demapifyAirlock2FAAuthDevice)),
                mapifiedValues.demapifyValue(REMAINING_FACTORS_AND_DEVICES_KEY, Airlock2FARemainingFactorsAndDevicesMapifier::demapify),
                mapifiedValues.<String>getOptional(BYPASSED_FACTOR_KEY).map(Airlock2FAFactor::valueOf),
                PollingResultCache.demapifyPollingCache(mapifiedValues.getOptionalValues("pollingCache")),
                mapifiedValues.<Integer>getOptional(MULTI_NUMBERED_CHALLENGE_KEY).map(Airlock2FAMultiNumberedChallenge::new)
        );
    }
}
