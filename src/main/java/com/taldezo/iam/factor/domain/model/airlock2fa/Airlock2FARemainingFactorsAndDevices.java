package com.taldezo.iam.factor.domain.model.airlock2fa;

import static lombok.AccessLevel.PRIVATE;

import java.time.Duration;
import java.util.Collection;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.val;

/**
 * Represents the remaining factors in preference order, which may be modified as the user proceeds with the flow
 * (e.g. to reduce them to a requested subset or to switch to offline mode); it also represents the remaining devices,
 * i.e. those devices that are capable of at least one of the remaining factors.
 */
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@NoArgsConstructor(access = PRIVATE)
@AllArgsConstructor(access = PRIVATE)
public final class Airlock2FARemainingFactorsAndDevices {

    // A potentially empty list of Airlock 2FA factors in descending order of priority,
    // filtered to the subset of factors that can be used with at least one remaining device.
    private Airlock2FAFactorPriority factors = Airlock2FAFactorPriority.of();

    // Devices that can be used for at least one factor in `factors`.
    // After a device has been selected, this contains only the selected device.
    private Airlock2FADevices remainingDevices = Airlock2FADevices.of();

    // The user's devices that are in cooldown period.
    private Airlock2FADevices devicesInCooldown = Airlock2FADevices.of();

    /**
     * Generate {@link Airlock2FARemainingFactorsAndDevices} from a set of devices based on the factor priority, the
     * payload encryption settings and the {@link Airlock2FACooldownSettings}.
     *
     * @param deviceSettings
     *     cooldown and payload encryption settings, combined with the factor priority
     * @param devices
     *     the user's devices
     *
     * @return remaining factors and devices
     */
    public static Airlock2FARemainingFactorsAndDevices remainingFactorsAndDevices(
        final Airlock2FADeviceSettings deviceSettings,
        final Airlock2FADevices devices
    ) {
        // With no cooldown period configured, no device counts as in cooldown and the empty device
        // set is reported.
        val cooldownSettings = deviceSettings.cooldownSettings();
        val optionalCooldownPeriod = cooldownSettings.cooldownPeriod();
        if (optionalCooldownPeriod.isPresent()) {
            // Only cooldown devices that support at least one configured factor are reported, so
            // the cooldown list never names devices that are unusable anyway.
            val devicesInCooldown = filterDevicesByFactors(
                    getDevicesInCooldown(devices, optionalCooldownPeriod.get()),
                    deviceSettings.factorPriority(),
                    deviceSettings.payloadEncryptionSettings()
            );
            // When the cooldown is not respected, devices in cooldown are still reported but stay
            // usable.
            if (!cooldownSettings.respectCooldownPeriod()) {
                // Devices in cooldown are reported, but not filtered out of the remaining devices.
                return determineRemainingFactorsAndDevices(deviceSettings, devices, devicesInCooldown);
            }
            // Devices in cooldown are reported as such and filtered out of the remaining devices.
            val remainingDevices = getDevicesOutsideOfCooldown(devices, optionalCooldownPeriod.get());
            return determineRemainingFactorsAndDevices(deviceSettings, remainingDevices, devicesInCooldown);
        } else {
            return determineRemainingFactorsAndDevices(deviceSettings, devices, Airlock2FADevices.of());
        }
    }

    private static Airlock2FARemainingFactorsAndDevices determineRemainingFactorsAndDevices(
        final Airlock2FADeviceSettings deviceSettings,
        final Airlock2FADevices devices,
        final Airlock2FADevices devicesInCooldown
    ) {
        // Devices are filtered against the full priority first, and then factors are reduced to
        // what those devices support. The result is that every remaining factor has a capable
        // device and every remaining device supports a remaining factor.
        val remainingDevices = filterDevicesByFactors(
                devices,
                deviceSettings.factorPriority(),
                deviceSettings.payloadEncryptionSettings()
        );
        val remainingFactors =
                filterFactorsByDevices(deviceSettings.factorPriority(), remainingDevices, deviceSettings.payloadEncryptionSettings());
        return remainingFactorsAndDevices(remainingFactors, remainingDevices, devicesInCooldown);
    }

    public static Airlock2FARemainingFactorsAndDevices remainingFactorsAndDevices() {
        return new Airlock2FARemainingFactorsAndDevices();
    }

    /**
     * No filtering is done here, so the caller must pass factors and devices that are already
     * consistent with each other.
     */
    public static Airlock2FARemainingFactorsAndDevices remainingFactorsAndDevices(
        final Airlock2FAFactorPriority factorPriority,
        final Airlock2FADevices remainingDevices,
        final Airlock2FADevices devicesInCooldown
    ) {
        return new Airlock2FARemainingFactorsAndDevices(factorPriority, remainingDevices, devicesInCooldown);
    }

    /**
     * The most preferable remaining factor, or {@link Optional#empty} if no factor is available.
     *
     * @return most preferable factor
     */
    public Optional<Airlock2FAFactor> topFactor() {
        // This is empty whenever no factor remains, for example after switching to offline mode on
        // devices without an offline factor.
        return factors.topFactor();
    }

    /**
     * Make a single device remain while filtering factors to include only those that can be used with the device.
     *
     * @param selectedDevice               The device for which the flow will be continued.
     * @param payloadEncryptionSettings    The payload encryption settings.
     */
    public void selectDevice(final Airlock2FAAuthDevice selectedDevice, final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // The selected device replaces the remaining devices even if it was not among them.
        // Factors are only ever narrowed from the current set, never restored.
        this.remainingDevices = Airlock2FADevices.of(selectedDevice);
        this.factors = filterFactorsByDevices(factors, this.remainingDevices, payloadEncryptionSettings);
    }

    /**
     * Filter factors to the intersection of the current remaining factors and a provided list of factors.
     *
     * @param otherFactors               The other factors to be used for filtering.
     * @param payloadEncryptionSettings The payload encryption settings.
     */
    public void intersectFactors(final Collection<Airlock2FAFactor> otherFactors, final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // The current priority order is kept; the order of otherFactors does not matter.
        this.factors = factors.filtered(otherFactors::contains);
        // Devices are re-filtered from the current remaining devices only, so devices dropped
        // earlier are not brought back.
        this.remainingDevices = filterDevicesByFactors(remainingDevices, factors, payloadEncryptionSettings);
    }

    /**
     * Reduces the remaining factors to the offline factors.
     *
     * @param payloadEncryptionSettings payload encryption settings
     */
    public void switchToOffline(final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // This may leave no factor and then no device.
        this.factors = factors.filtered(Airlock2FAFactor::isOffline);
        this.remainingDevices = filterDevicesByFactors(remainingDevices, factors, payloadEncryptionSettings);
    }

    /**
     * Determines whether or not the user has to select a device.
     *
     * Returns `false` if at most one device remains. Otherwise, it depends on the top factor: a device must be
     * selected for offline QR codes and for One Touch unless push to all devices is enabled.
     *
     * @param pushToAllEnabled whether One Touch pushes are sent to all devices
     * @return whether a device selection is required
     */
    public boolean requiresDeviceSelection(boolean pushToAllEnabled) {
        // This check must come before topFactor(). With two or more devices but no factor,
        // orElseThrow raises NoSuchElementException.
        if (remainingDevices.size() <= 1) {
            return false;
        }
        // The switch expression has no default, so adding a factor constant fails compilation
        // until it is handled here.
        return switch (topFactor().orElseThrow()) {
            case ONE_TOUCH -> !pushToAllEnabled;
            case ONLINE_QR_CODE, PASSCODE, MOBILE_ONLY, USERNAMELESS_QR_CODE -> false;
            case OFFLINE_QR_CODE -> true;
        };
    }

    /**
     * Filter devices to those capable of at least one of the specified factors, consistent
     * with the {@link Airlock2FAPayloadEncryptionSettings}.
     *
     * @param candidateDevices                 The candidate devices.
     * @param notDisabledFactors                 The factors.
     * @param payloadEncryptionSettings     The payload encryption settings.
     * @return                                 The devices.
     */
    private static Airlock2FADevices filterDevicesByFactors(final Airlock2FADevices candidateDevices, final Airlock2FAFactorPriority notDisabledFactors,
        final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // Candidate order is kept.
        return Airlock2FADevices.of(candidateDevices
            .stream()
            .filter(device -> device.isCapableOfAtLeastOneFactor(notDisabledFactors.factors(), payloadEncryptionSettings))
            .toList());
    }

    /**
     * Filter factors to those for which there is at least one capable device consistent with the
     * {@link Airlock2FAPayloadEncryptionSettings}.
     *
     * @param factors                  The factors.
     * @param devices                  The devices.
     * @param payloadEncryptionSettings The payload encryption settings.
     */
    private static Airlock2FAFactorPriority filterFactorsByDevices(final Airlock2FAFactorPriority factors, final Airlock2FADevices devices,
            final Airlock2FAPayloadEncryptionSettings payloadEncryptionSettings) {
        // Priority order is kept; a factor stays if any single device supports it.
        return factors.filtered(factor -> devices.stream().anyMatch(device -> device.isCapableOfFactor(factor, payloadEncryptionSettings)));
    }

    private static Airlock2FADevices getDevicesInCooldown(final Airlock2FADevices devices, final Duration cooldownPeriod) {
        return Airlock2FADevices.of(devices.stream().filter(device -> device.isInCooldownPeriod(cooldownPeriod)).toList());
    }

    /**
     * This is the complement of getDevicesInCooldown for the same period.
     */
    private static Airlock2FADevices getDevicesOutsideOfCooldown(final Airlock2FADevices devices, final Duration cooldownPeriod) {
        return Airlock2FADevices.of(devices.stream().filter(device -> !device.isInCooldownPeriod(cooldownPeriod)).toList());
    }

}
