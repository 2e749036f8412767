/*
 * Decides which 2FA factors and which of the user's enrolled devices can be used for a login. It
 * does this by intersecting the factors allowed by config with those allowed by the backend, then
 * matching that result against what each device can do. The constructor replaces null inputs with
 * defaults: all user factors, or no devices. When mobile-only is forced, it uses MOBILE_ONLY alone
 * as the config set. An optional auth token ID names a device and a login factor. Callers must
 * check isAuthTokenAbsentOrValidIfPresent before calling applicableDevice or
 * isMobileOnlyApplicable, because both throw a FailureException when the token is invalid.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceCapability.QR_CODE;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor.MOBILE_ONLY;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

public final class Airlock2FADeviceAndFactorApplicability {
    private final Airlock2FAFactorSet allowedFactorsByConfig;
    @Getter
    private final Airlock2FAFactorSet allowedFactorsByBackend;
    private final Airlock2FADevices devices;
    private final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings;
    private final Optional<Airlock2FAAuthTokenId> authTokenId;
    private final boolean forceMobileOnly;

    @Builder
    public Airlock2FADeviceAndFactorApplicability(
            final Airlock2FAFactorSet allowedFactorsByConfig,
            final Airlock2FAFactorSet allowedFactorsByBackend,
            final Airlock2FADevices devices,
            final Airlock2FAAuthTokenId authTokenId,
            final boolean forceMobileOnly,
            final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        if (forceMobileOnly) {
            // When forced, the passed config set is ignored entirely, although allowedFactors
            // still intersects this set with the backend set.
            this.allowedFactorsByConfig = Airlock2FAFactorSet.of(MOBILE_ONLY);
        } else {
            this.allowedFactorsByConfig = allowedFactorsByConfig == null ? Airlock2FAFactorSet.allAirlock2FAUserFactors() : allowedFactorsByConfig;
        }
        this.allowedFactorsByBackend = allowedFactorsByBackend == null ? Airlock2FAFactorSet.allAirlock2FAUserFactors() : allowedFactorsByBackend;
        this.devices = devices == null ? Airlock2FADevices.of() : devices;
        this.authTokenId = Optional.ofNullable(authTokenId);
        this.forceMobileOnly = forceMobileOnly;
        this.payloadEncryptionSettings = payloadEncryptionSettings;
    }

    /**
     * The devices that should be displayed to the user for selection.
     * <p>
     * These are the devices that are capable of at least one of the allowed factors.
     */
    public Airlock2FADevices devicesForSelection() {
        // For each allowed factor, this collects the devices capable of it, and distinct drops
        // devices already found for an earlier factor. Example: with factors ONE_TOUCH then
        // PASSCODE, device A capable of both and B capable of PASSCODE only, the stream yields A,
        // A, B, which reduces to [A, B].
        final List<Airlock2FAAuthDevice> capableDevices = allowedFactors().stream()
                .flatMap(factor -> devices.stream().filter(device -> device.isCapableOfFactor(factor, payloadEncryptionSettings)))
                .distinct()
                .collect(Collectors.toList());
        return Airlock2FADevices.of(capableDevices);
    }

    public Airlock2FAFactorSet allowedFactorsWithCapableDevices() {
        // Allowed factors, narrowed to those that at least one enrolled device supports under the
        // current payload encryption settings.
        return allowedFactors().intersect(factorsWithCapableDevices());
    }

    /**
     * The device that should be selected for authentication, if it can be determined.
     * <p>
     * Returns empty if a selection is required.
     */
    public Optional<Airlock2FAAuthDevice> applicableDevice() {
        // A valid token's device takes precedence. Without a token, the method falls back to the
        // selectable devices.
        return requireAuthTokenIdValidIfPresent()
                .flatMap(it -> devices.deviceWithId(it.deviceId()))
                .or(() -> {
                    // Picks a device only when exactly one candidate exists. Zero or several
                    // candidates give empty, so the user must choose.
                    if (devicesForSelection().hasOneDevice()) {
                        return Optional.of(devicesForSelection().onlyDeviceOrThrow());
                    } else {
                        return Optional.empty();
                    }
                });
    }

    public boolean isMobileOnlyApplicable() {
        // In forced mode the auth token is not consulted at all.
        if (forceMobileOnly) {
            // only the allowed factors with capable devices are considered here
            return allowedFactorsWithCapableDevices().contains(MOBILE_ONLY);
        }

        // True only when a token is present, MOBILE_ONLY is among the allowed factors and the
        // token's login factor is MOBILE_ONLY. An absent token yields false.
        return requireAuthTokenIdValidIfPresent()
                .filter(it -> allowedFactors().contains(MOBILE_ONLY))
                .map(Airlock2FAAuthTokenId::loginFactor)
                .map(MOBILE_ONLY::equals)
                .orElse(false);
    }

    /**
     * Throws rather than returning empty, so an invalid token is never mistaken for an absent one.
     */
    private Optional<Airlock2FAAuthTokenId> requireAuthTokenIdValidIfPresent() {
        if (!isAuthTokenAbsentOrValidIfPresent()) {
            throw new FailureException("Auth token ID is not valid. Check with isAuthTokenIdValidIfPresent first.");
        }
        return authTokenId;
    }

    /**
     * An absent token counts as acceptable and yields true.
     */
    public boolean isAuthTokenAbsentOrValidIfPresent() {
        return authTokenId
                .map(this::isAuthTokenIdValid)
                .orElse(true);
    }

    /**
     * Reads the raw capability list directly. It ignores the allowed factors and the payload
     * encryption settings.
     */
    public Airlock2FADevices hardwareTokensCapableOfQrCode() {
        return Airlock2FADevices.of(devices.stream()
                .filter(device -> device.isHardwareToken() && device.getCapabilities().contains(QR_CODE))
                .collect(Collectors.toList()));
    }

    /**
     * A token is valid only if its device is among the enrolled devices and is capable of the
     * token's login factor. An unknown device ID gives false.
     */
    private boolean isAuthTokenIdValid(final Airlock2FAAuthTokenId authTokenId) {
        return devices.deviceWithId(authTokenId.deviceId())
                .map(device -> device.isCapableOfFactor(authTokenId.loginFactor(), payloadEncryptionSettings))
                .orElse(false);
    }

    private Airlock2FAFactorSet allowedFactors() {
        return allowedFactorsByConfig.intersect(allowedFactorsByBackend);
    }

    private Airlock2FAFactorSet factorsWithCapableDevices() {
        // Union of the factors each device reports as supported under the payload encryption
        // settings.
        return Airlock2FAFactorSet.of(devices.stream()
                .flatMap(device -> device.getSupportedFactors(payloadEncryptionSettings).stream())
                .collect(Collectors.toList()));
    }

    @Override
    public String toString() {
        return "allowed factors in config: " + allowedFactorsByConfig +
                ", allowed factors by backend: " + allowedFactorsByBackend +
                ", factors with capable devices: " + factorsWithCapableDevices() +
                ", auth token ID: " + authTokenId.map(Objects::toString).orElse("<none>");
    }
}
