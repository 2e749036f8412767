/*
 * Mutable per-login state for Airlock 2FA: the user, the factors still possible, the chosen
 * factor, the candidate devices, an optional Futurae session and a QR code image. Setters enforce
 * order-dependent rules with Preconditions.checkState, which throws IllegalStateException.
 * Possible factors must be a subset of the supported factors, devices are checked against the
 * possible factors in place at the time of the call, and a Futurae session needs the user and the
 * factor to be set first. Lombok generates getters for every field.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.google.common.base.Preconditions;

import java.util.Optional;

import lombok.Getter;

@Getter
public class Airlock2FAAuthenticationSession implements AuthenticationSession {

    /**
     * setPossibleFactors rejects any set that contains a factor outside these three, such as
     * ONLINE_QR_CODE or MOBILE_ONLY.
     */
    private static final Airlock2FAFactorSet SUPPORTED_FACTORS =
        Airlock2FAFactorSet.of(Airlock2FAFactor.ONE_TOUCH, Airlock2FAFactor.OFFLINE_QR_CODE, Airlock2FAFactor.PASSCODE);

    private Optional<Airlock2FAUser> airlock2FAUser = Optional.empty();

    private Airlock2FAFactorSet possibleFactors = Airlock2FAFactorSet.of();

    private Optional<Airlock2FAFactor> factor = Optional.empty();

    /**
     * Stays null until setDevices or setDevice runs, so getOnlyDeviceIdOrThrow called earlier
     * throws a NullPointerException.
     */
    private Airlock2FADevices devices;

    private Optional<Airlock2FAFuturaeAuthSession> futuraeSession = Optional.empty();

    private Optional<Airlock2FAQrCodeImage> qrCodeImage = Optional.empty();

    /**
     * Separates an explicitly cancelled session from one never started: both leave futuraeSession
     * empty, but only cancelFuturaeSession sets this flag, and starting a new session clears it
     * again.
     */
    private boolean futuraeSessionCanceled;

    public void setAirlock2FAUser(final Airlock2FAUser airlock2FAUser) {

        this.airlock2FAUser = Optional.of(airlock2FAUser);

    }

    public void setPossibleFactors(final Airlock2FAFactorSet possibleFactors) {

        Preconditions.checkState(SUPPORTED_FACTORS.containsAll(possibleFactors));
        this.possibleFactors = possibleFactors;

    }

    public void setFactor(final Airlock2FAFactor factor) {

        this.factor = Optional.of(factor);

    }

    public void setDevices(
        final Airlock2FADevices devices,
        final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {

        // Devices are checked against possibleFactors as it stands now, and a later
        // setPossibleFactors does not recheck them.
        Preconditions.checkState(devices.stream().allMatch(d -> d.isCapableOfAtLeastOneFactor(possibleFactors, payloadEncryptionSettings)));
        this.devices = devices;

    }

    public void setDevice(
        final Airlock2FAAuthDevice newDevice,
        final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {

        // The device is checked against the old factor set before that set is narrowed to what the
        // device supports; for example, possible {ONE_TOUCH, PASSCODE} and a device supporting
        // {PASSCODE, OFFLINE_QR_CODE} leave {PASSCODE}.
        setDevices(Airlock2FADevices.of(newDevice), payloadEncryptionSettings);
        setPossibleFactors(possibleFactors.intersect(newDevice.getSupportedFactors(payloadEncryptionSettings)));

    }

    public Airlock2FADeviceId getOnlyDeviceIdOrThrow() {

        return devices.onlyDeviceOrThrow().getId();

    }

    public void setFuturaeSession(final Airlock2FASessionId sessionId) {

        Preconditions.checkState(airlock2FAUser.isPresent(), "Airlock 2FA account ID expected to be set at this point");
        Preconditions.checkState(factor.isPresent(), "Airlock 2FA factor expected to be set at this point");

        final Airlock2FAFuturaeAuthSession session =
            new Airlock2FAFuturaeAuthSession(airlock2FAUser.get().getAccountId(), sessionId, factor.get());

        // Delegates to the private overload, which also clears any earlier cancellation.
        setFuturaeSession(session);

    }

    private void setFuturaeSession(final Airlock2FAFuturaeAuthSession futuraeSession) {

        this.futuraeSession = Optional.of(futuraeSession);
        futuraeSessionCanceled = false;

    }

    public void cancelFuturaeSession() {

        this.futuraeSession = Optional.empty();
        futuraeSessionCanceled = true;

    }

    public void setQrCodeImage(final Airlock2FAQrCodeImage qrCodeImage) {

        this.qrCodeImage = Optional.of(qrCodeImage);

    }

}
