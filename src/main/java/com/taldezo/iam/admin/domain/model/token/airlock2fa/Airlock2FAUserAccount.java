/*
 * Aggregate for one user's second-factor account: the user and account ids, an attributes object
 * holding lock and status state, and lists of app devices, hardware devices and activation
 * letters. The builder can add list entries one at a time. The constructor copies each list into
 * its own ArrayList, so later changes to the caller's lists do not reach this object. Getters
 * expose read-only views, and the only list change the class makes is device removal by id. Lock
 * and status calls pass through to the attributes object.
 */
package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserAttributes;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

@Getter
public class Airlock2FAUserAccount {

    private final UserId userId;
    private final Airlock2FAAccountId accountId;
    private final Airlock2FAUserAttributes userAttributes;
    private final List<Airlock2FAAdminAppDevice> appDevices;
    private final List<Airlock2FAAdminHardwareDevice> hardwareDevices;
    private final List<Airlock2FAActivationLetter> activationLetters;

    @Builder
    public Airlock2FAUserAccount(@NonNull UserId userId, @NonNull Airlock2FAAccountId accountId,
        @NonNull Airlock2FAUserAttributes userAttributes, @NonNull @Singular List<Airlock2FAAdminAppDevice> appDevices,
        @NonNull @Singular List<Airlock2FAAdminHardwareDevice> hardwareDevices,
        @NonNull @Singular List<Airlock2FAActivationLetter> activationLetters) {
        this.userId = userId;
        this.accountId = accountId;
        this.userAttributes = userAttributes;
        // A null list fails the Lombok null check before this copy. An empty list gives an empty,
        // still removable list.
        this.appDevices = new ArrayList<>(appDevices);
        this.hardwareDevices = new ArrayList<>(hardwareDevices);
        this.activationLetters = new ArrayList<>(activationLetters);
    }

    /**
     * Merges both device kinds into one set, so an id found in both lists, or twice in one,
     * appears once. The set is built fresh on each call.
     */
    public Set<Airlock2FADeviceId> getAllDeviceIds() {
        return Stream.concat(
                appDevices.stream().map(Airlock2FAAdminAppDevice::getDeviceId),
                hardwareDevices.stream().map(Airlock2FAAdminHardwareDevice::getDeviceId))
            .collect(Collectors.toSet());
    }

    /**
     * The view is backed by the live list, so a later removeDeviceById shows through it, and
     * mutating calls on the view throw UnsupportedOperationException.
     */
    public List<Airlock2FAAdminAppDevice> getAppDevices() {
        return Collections.unmodifiableList(appDevices);
    }

    public List<Airlock2FAAdminHardwareDevice> getHardwareDevices() {
        return Collections.unmodifiableList(hardwareDevices);
    }

    public List<Airlock2FAActivationLetter> getActivationLetters() {
        return Collections.unmodifiableList(activationLetters);
    }

    public boolean isLocked() {
        return userAttributes.isLocked();
    }

    /**
     * The attributes object is held by reference, not copied, so this change is also seen by
     * whoever else holds it.
     */
    public void lock() {
        userAttributes.lock();
    }

    public void unlock() {
        userAttributes.unlock();
    }

    public boolean hasAppDeviceWithId(Airlock2FADeviceId deviceId) {
        return appDevices.stream().anyMatch(d -> d.hasId(deviceId));
    }

    public boolean hasHardwareDeviceWithId(Airlock2FADeviceId deviceId) {
        return hardwareDevices.stream().anyMatch(d -> d.hasId(deviceId));
    }

    /**
     * Returns the first hardware device in list order whose id equals the argument, or empty when
     * none does.
     */
    public Optional<Airlock2FAAdminHardwareDevice> findHardwareDeviceWithId(Airlock2FADeviceId deviceId) {
        return hardwareDevices.stream().filter(device -> device.getDeviceId().equals(deviceId)).findFirst();
    }

    /**
     * Drops every matching device from both lists. An unknown id leaves both unchanged without
     * error.
     */
    public void removeDeviceById(Airlock2FADeviceId airlock2FADeviceId) {
        appDevices.removeIf(d -> d.hasId(airlock2FADeviceId));
        hardwareDevices.removeIf(d -> d.hasId(airlock2FADeviceId));
    }

    public boolean hasStatus(Airlock2FAAccountStatus accountStatus) {
        return userAttributes.hasStatus(accountStatus);
    }

    /**
     * If the other account has no status, this returns true only when this one has none either.
     * Otherwise it checks this account for the other's status, so this empty and the other set
     * gives false.
     */
    public boolean hasSameStatus(Airlock2FAUserAccount account) {
        if (account.userAttributes.getStatus().isEmpty()) {
            return this.userAttributes.getStatus().isEmpty();
        }
        return this.hasStatus(account.userAttributes.getStatus().get());
    }

    public Optional<Airlock2FAAccountStatus> getStatus() {
        return userAttributes.getStatus();
    }

    public boolean isPermanentlyDisabled() {
        return userAttributes.isPermanentlyDisabled();
    }
}
