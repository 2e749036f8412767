/*
 * Decides whether Airlock 2FA devices are still inside a cooldown period, using each device's own
 * isInCooldownPeriod check. The two per-device queries fetch the account's registered devices
 * through the injected provider on every call, then pick the device by id. The user-level query
 * works on a device list the caller passes in. An empty cooldown period means no cooldown applies,
 * so those paths return early without fetching anything.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceInformation;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

public class Airlock2FACooldownInformationServiceImpl implements Airlock2FACooldownInformationService {

    /**
     * A Provider is resolved with get() only when devices are loaded, so the user information
     * service is not obtained at construction.
     */
    private final Provider<Airlock2FAUserInformationService> service;

    @Inject
    public Airlock2FACooldownInformationServiceImpl(final Provider<Airlock2FAUserInformationService> service) {
        this.service = service;
    }

    @Override
    public Airlock2FAAuthDeviceCooldownStatus determineAuthDeviceCooldownStatus(Airlock2FAAccountId accountId, Airlock2FADeviceId authDeviceId,
                                                                                Optional<Duration> cooldownPeriod) {

        // Returns ACTIVE before any user lookup, so no device data is fetched when no period is
        // configured.
        if (cooldownPeriod.isEmpty()) {
            return Airlock2FAAuthDeviceCooldownStatus.ACTIVE;
        }

        // Throws FailureException if no user information comes back, and NoSuchElementException if
        // the device id is not among the registered devices.
        final var registeredDevices = loadRegisteredDevices(accountId);
        final var authDevice = getAuthDevice(registeredDevices, authDeviceId);

        return authDevice.isInCooldownPeriod(cooldownPeriod.get()) ? Airlock2FAAuthDeviceCooldownStatus.COOLDOWN : Airlock2FAAuthDeviceCooldownStatus.ACTIVE;
    }

    @Override
    public Optional<Instant> determineAuthDeviceCooldownEnds(Airlock2FAAccountId accountId, Airlock2FADeviceId authDeviceId, Optional<Duration> cooldownPeriod) {

        if (cooldownPeriod.isEmpty()) {
            return Optional.empty();
        }

        final var registeredDevices = loadRegisteredDevices(accountId);
        final var authDevice = getAuthDevice(registeredDevices, authDeviceId);

        // Returns a timestamp only while the device reports cooldown. For example, enrollment at
        // 10:00 with a 2-hour period yields 12:00, and an empty result is returned otherwise.
        return authDevice.isInCooldownPeriod(cooldownPeriod.get()) ? Optional.of(getCooldownEndsTimestamp(authDevice, cooldownPeriod.get())) : Optional.empty();
    }

    @Override
    public Airlock2FAUserCooldownState determineUserCooldownState(final List<Airlock2FADeviceInformation> registeredDevices, final Optional<Duration> cooldownPeriod) {

        // This is checked before the period, so an empty list gives NONE even when no period is
        // set, never HAS_ACTIVE.
        if (registeredDevices.isEmpty()) {
            return Airlock2FAUserCooldownState.NONE;
        }

        if (cooldownPeriod.isEmpty()) {
            return Airlock2FAUserCooldownState.HAS_ACTIVE;
        }

        // A single device outside cooldown is enough. With two devices, one in cooldown and one
        // not, the result is HAS_ACTIVE.
        final var devicesOutsideOfCooldown = registeredDevices.stream().filter(device -> !device.isInCooldownPeriod(cooldownPeriod.get())).toList();
        if (!devicesOutsideOfCooldown.isEmpty()) {
            return Airlock2FAUserCooldownState.HAS_ACTIVE;
        }

        // This step is reached only when no device was outside cooldown, so the list here holds
        // the non-empty set of devices in cooldown, which yields ALL_COOLDOWN.
        final var devicesInCooldown = registeredDevices.stream().filter(device -> device.isInCooldownPeriod(cooldownPeriod.get())).toList();
        if (!devicesInCooldown.isEmpty()) {
            return Airlock2FAUserCooldownState.ALL_COOLDOWN;
        }

        return Airlock2FAUserCooldownState.NONE;
    }

    private Airlock2FADeviceInformation getAuthDevice(List<Airlock2FADeviceInformation> registeredDevices, Airlock2FADeviceId authDeviceId) {
        // Takes the first device with a matching id; orElseThrow without an argument throws
        // NoSuchElementException when none matches.
        return registeredDevices.stream().filter(device -> device.getId().equals(authDeviceId)).findFirst().orElseThrow();
    }

    private List<Airlock2FADeviceInformation> loadRegisteredDevices(Airlock2FAAccountId accountId) {
        // An empty user lookup is turned into a FailureException rather than an empty device list.
        return service.get().getUser(accountId).map(Airlock2FAUserInformation::getDevices)
                .orElseThrow(() -> new FailureException("Expected Futurae to provide user information"));
    }

    private Instant getCooldownEndsTimestamp(Airlock2FADeviceInformation authDevice, Duration cooldownPeriod) {
        // The end instant is the enrollment time shifted by the period.
        return authDevice.getEnrolledAt().plus(cooldownPeriod);
    }

    @Getter
    @AllArgsConstructor
    public enum Airlock2FAUserCooldownState {
        HAS_ACTIVE("has_active"),
        ALL_COOLDOWN("all_cooldown"),
        NONE("none");

        private final String displayName;
    }

    @Getter
    @AllArgsConstructor
    public enum Airlock2FAAuthDeviceCooldownStatus {
        COOLDOWN("cooldown"),
        ACTIVE("active");
        private final String displayName;
    }
}
