/*
 * Holds a user's Airlock 2FA account ID, registered devices and allowed factors as an immutable
 * value created only through the Lombok builder, and answers device queries over them. Typed
 * device lists are built by filtering the device list by class and sorting by display name.
 * Lookups by device ID all go through findDevice, which getDevice, deviceDisplayName and
 * canSelectAppDeviceWithId build on.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class Airlock2FAUserInformation {

    @NonNull
    private final Airlock2FAAccountId accountId;
    @NonNull
    @Singular
    private final List<Airlock2FADeviceInformation> devices;
    @NonNull
    @Singular
    private final Set<Airlock2FAFactor> allowedFactors;

    public List<Airlock2FAAppDeviceInformation> getAppDevices() {
        return devices(Airlock2FAAppDeviceInformation.class);
    }

    public List<Airlock2FAHardwareDeviceInformation> getHardwareDevices() {
        return devices(Airlock2FAHardwareDeviceInformation.class);
    }

    /**
     * Converts every device in its stored list order, without the display-name sorting that the
     * typed getters apply.
     */
    public Airlock2FADevices getAuthDevices() {
        return Airlock2FADevices.of(getDevices().stream().map(Airlock2FADeviceInformation::toAuthDevice).toList());
    }

    public boolean hasNoDevices() {
        return devices.isEmpty();
    }

    /**
     * True only when the sole device is an app device; for example, a single hardware device gives
     * counts of 1 and 0, so the result is false.
     */
    public boolean hasOnlyOneAppDevice() {
        return numberOfDevices() == 1 && numberOfAppDevices() == 1;
    }

    /**
     * With duplicate IDs, the first match in list order wins; an unknown ID gives an empty
     * Optional.
     */
    public Optional<Airlock2FADeviceInformation> findDevice(Airlock2FADeviceId airlock2FADeviceId) {
        return devices.stream().filter(device -> device.getId().equals(airlock2FADeviceId)).findFirst();
    }

    /**
     * Throws FailureException, naming both the device ID and the account ID, when no device
     * matches.
     */
    public Airlock2FADeviceDisplayName deviceDisplayName(Airlock2FADeviceId deviceId) {
        return getDevice(deviceId).getDisplayName();
    }

    /**
     * The existence check runs before the type check, so an unknown ID always yields
     * DEVICE_NOT_FOUND_ERROR, never NOT_AN_APP_DEVICE_ERROR.
     */
    public Airlock2FADeviceSelectionStatus canSelectAppDeviceWithId(Airlock2FADeviceId airlock2FADeviceId) {
        Optional<Airlock2FADeviceInformation> device = findDevice(airlock2FADeviceId);
        if (device.isEmpty()) {
            return Airlock2FADeviceSelectionStatus.DEVICE_NOT_FOUND_ERROR;
        } else {
            if (!isApplicableDevice(device.get())) {
                return Airlock2FADeviceSelectionStatus.NOT_AN_APP_DEVICE_ERROR;
            } else {
                return Airlock2FADeviceSelectionStatus.DEVICE_SELECTION_SUCCESSFUL;
            }
        }
    }

    public enum Airlock2FADeviceSelectionStatus {
        DEVICE_NOT_FOUND_ERROR, NOT_AN_APP_DEVICE_ERROR, DEVICE_SELECTION_SUCCESSFUL
    }

    private static boolean isApplicableDevice(Airlock2FADeviceInformation device) {
        return device instanceof Airlock2FAAppDeviceInformation;
    }

    /**
     * Keeps only instances of deviceClass, casts them and sorts them by the display name's string
     * value in natural, case-sensitive order; Stream.toList makes the result unmodifiable.
     */
    private <D extends Airlock2FADeviceInformation> List<D> devices(Class<D> deviceClass) {
        return devices.stream().filter(deviceClass::isInstance).map(deviceClass::cast)
                .sorted(Comparator.comparing(d -> d.getDisplayName().getValue())).toList();
    }

    private int numberOfDevices() {
        return devices.size();
    }

    private int numberOfAppDevices() {
        return getAppDevices().size();
    }

    private Airlock2FADeviceInformation getDevice(Airlock2FADeviceId deviceId) {
        return findDevice(deviceId).orElseThrow(() -> new FailureException(
                String.format("No Airlock 2FA device with ID '%s' for user with airlock 2FA account ID '%s' was found",
                        deviceId, accountId)));
    }
}
