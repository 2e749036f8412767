/*
 * Builds 2FA user account views by joining the local user-to-account mapping from the user
 * repository with live data from the remote admin API: user attributes, enrolled app and hardware
 * devices, and pending activation letters. Writes go the other way. An update unenrolls each
 * device that is missing from the requested account and publishes a deletion event for it, then
 * locks or unlocks the remote account. Create and update both end by re-reading through findBy, so
 * callers get the state as stored after the change. Delete removes the remote user first and the
 * local mapping second.
 */
package com.taldezo.iam.admin.infrastructure.service.token.airlock2fa;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAUserAccount;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAAdminApiDeviceService;
import com.taldezo.iam.admin.domain.service.token.airlock2fa.Airlock2FAUserAccountRepository;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserAttributes;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollmentStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserAccountService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserDeleteService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserService;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterRepository;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.LocalAirlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAdminApiEnrollmentService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NonNull;

public final class Airlock2FAUserAccountRepositoryImpl implements Airlock2FAUserAccountRepository {

    private final Airlock2FAAdminApiUserService userService;
    private final Airlock2FAAdminApiUserDeleteService userDeleteService;
    private final Airlock2FAAdminApiDeviceService deviceService;
    private final Airlock2FAUserRepository userRepository;
    private final Airlock2FAAdminApiEnrollmentService enrollmentService;
    private final Airlock2FAActivationLetterRepository activationLetterRepository;
    private final Airlock2FAAdminApiUserAccountService userCreateService;
    /**
     * Wrapped in a Provider so a factory instance is fetched through get() each time an event is
     * published, not once at construction.
     */
    private final Provider<Airlock2FADeviceEventFactory> eventFactory;
    private final Airlock2FAAccountDisplayNameProvider displayNameProvider;
    private final ManagedUserRepository managedUserRepository;

    @Inject
    @Builder
    public Airlock2FAUserAccountRepositoryImpl(
            @Nonnull final Airlock2FAAdminApiUserService userService,
            @Nonnull final Airlock2FAAdminApiUserDeleteService userDeleteService,
            @Nonnull final Airlock2FAAdminApiDeviceService deviceService,
            @Nonnull final Airlock2FAUserRepository userRepository,
            @Nonnull final Airlock2FAAdminApiEnrollmentService enrollmentService,
            @Nonnull final Airlock2FAActivationLetterRepository activationLetterRepository,
            @NonNull final Airlock2FAAdminApiUserAccountService userCreateService,
            @NonNull final Provider<Airlock2FADeviceEventFactory> eventFactory,
            @NonNull final Airlock2FAAccountDisplayNameProvider displayNameProvider,
            @NonNull final ManagedUserRepository managedUserRepository) {
        this.userDeleteService = userDeleteService;
        this.deviceService = deviceService;
        this.userService = userService;
        this.userRepository = userRepository;
        this.enrollmentService = enrollmentService;
        this.activationLetterRepository = activationLetterRepository;
        this.userCreateService = userCreateService;
        this.eventFactory = eventFactory;
        this.displayNameProvider = displayNameProvider;
        this.managedUserRepository = managedUserRepository;
    }

    @Override
    public Optional<Airlock2FAUserAccount> findBy(final UserId userId) {
        return userRepository.findBy(userId)
                .map(this::toAccount);
    }

    @Override
    public Optional<Airlock2FAUserAccount> findBy(final Airlock2FAAccountId accountId) {
        return userRepository.findBy(accountId)
                .map(this::toAccount);
    }

    /**
     * Makes three remote calls per account (attributes, devices, stored letters plus one
     * enrollment lookup each), so every findBy, and therefore every create and update, costs
     * several round trips.
     */
    private Airlock2FAUserAccount toAccount(final Airlock2FAUser airlock2FAUser) {
        final Airlock2FAUserAttributes userAttributes =
                userService.getUserAttributes(airlock2FAUser.getAccountId());

        final Airlock2FAAdminApiDeviceService.AdminDevices devices =
                deviceService.getEnrolledDevices(airlock2FAUser.getAccountId());

        // Drops letters whose activation code has no enrollment, keeps only PENDING ones and
        // orders them oldest first by enrollment creation time. For example, letters created at t3
        // (pending), t1 (pending) and t2 (completed) come out as [t1, t3].
        final List<Airlock2FAActivationLetter> pendingActivationLetters =
                activationLetterRepository.findBy(airlock2FAUser.getAccountId()).stream()
                        .map(this::toActivationLetter)
                        .flatMap(Optional::stream)
                        .filter(letter -> Airlock2FAEnrollmentStatus.PENDING.equals(letter.getEnrollment().getStatus()))
                        .sorted(Comparator.comparing(a -> a.getEnrollment().getCreated()))
                        .collect(Collectors.toList());

        return Airlock2FAUserAccount.builder()
                .userId(airlock2FAUser.getIamUserId())
                .accountId(airlock2FAUser.getAccountId())
                .userAttributes(userAttributes)
                .appDevices(devices.appDevices())
                .hardwareDevices(devices.hardwareDevices())
                .activationLetters(pendingActivationLetters)
                .build();
    }

    /**
     * Empty when the enrollment service finds nothing for the letter's activation code, which
     * makes the caller leave that letter out.
     */
    private Optional<Airlock2FAActivationLetter> toActivationLetter(final LocalAirlock2FAActivationLetter data) {
        return enrollmentService.getEnrollment(data.activationCode())
                .map(enrollment -> Airlock2FAActivationLetter.airlock2FAActivationLetter(data, enrollment));
    }

    @Override
    public Airlock2FAUserAccount update(final Airlock2FAUserAccount accountUpdate) {
        // Fails with a ViolationException before any remote change if the user has no account, so
        // a missing account never gets partial updates.
        final Airlock2FAUserAccount existingAccount = ViolationException.checkPresent(findBy(accountUpdate.getUserId()),
                String.format("No Airlock 2FA account found with ID: %s.",
                        LogUtil.quote(accountUpdate.getUserId().getValue())));

        // Device removal runs before the lock change. If an unenroll call throws, the lock state
        // is left as it was.
        removeDevicesIfNeeded(accountUpdate, existingAccount);
        lockOrUnlockAccountIfNeeded(accountUpdate, existingAccount);

        // Re-reads so the returned account shows the devices and status as the remote service now
        // has them, not the requested values. Throws NoSuchElementException if the account
        // disappears in between.
        return findBy(accountUpdate.getUserId()).orElseThrow();
    }

    /**
     * Status rule: the account is locked only when the update asks for LOCKED and its status
     * differs from the existing one. It is unlocked whenever the update has no status at all, even
     * if it is already unlocked. A present status other than a new LOCKED changes nothing.
     */
    private void lockOrUnlockAccountIfNeeded(final Airlock2FAUserAccount accountUpdate,
                                             final Airlock2FAUserAccount existingAccount) {
        if (lockRequired(accountUpdate, existingAccount)) {
            userService.lockUserAccount(existingAccount.getAccountId());
        } else if (unlockRequired(accountUpdate)) {
            userService.unlockUserAccount(existingAccount.getAccountId());
        }
    }

    private boolean lockRequired(final Airlock2FAUserAccount accountUpdate, final Airlock2FAUserAccount existingAccount) {
        return accountUpdate.getStatus().isPresent()
                && accountUpdate.hasStatus(Airlock2FAAccountStatus.LOCKED)
                && !accountUpdate.hasSameStatus(existingAccount);
    }

    private boolean unlockRequired(final Airlock2FAUserAccount accountUpdate) {
        return accountUpdate.getStatus().isEmpty();
    }

    private void removeDevicesIfNeeded(final Airlock2FAUserAccount accountUpdate,
                                       final Airlock2FAUserAccount existingAccount) {
        // Sets.difference yields the ids in the existing account but not in the update. With
        // existing {a, b, c} and update {b}, a and c are unenrolled. Ids present only in the
        // update are ignored, so this method never enrolls a device.
        final Collection<Airlock2FADeviceId> deviceIdsToDelete = Sets.difference(
                existingAccount.getAllDeviceIds(),
                accountUpdate.getAllDeviceIds()
        );
        // Each device is unenrolled and its event published before the next one. A failure stops
        // the loop, leaving later devices enrolled and the failed one without an event.
        deviceIdsToDelete.forEach(deviceId -> {
            deviceService.unenrollDevice(deviceId);
            // The event takes the user and account ids from the existing account, not from the
            // update.
            publishEvent(existingAccount.getUserId(), existingAccount.getAccountId(), deviceId);
        });
    }

    private void publishEvent(final UserId iamUserId,
                              final Airlock2FAAccountId accountId,
                              final Airlock2FADeviceId deviceId
    ) {
        eventFactory.get().publishAirlock2FADeviceDeletedEvent(iamUserId, accountId, deviceId);
    }

    @Override
    public Airlock2FAUserAccount createAccount(final UserId userId) {
        // Empty when the managed user is unknown or no display name can be built for them. The
        // account is still created in that case.
        Optional<Airlock2FAAccountDisplayName> displayName = managedUserRepository
                .findById(userId)
                .flatMap(displayNameProvider::accountDisplayName);

        Airlock2FAAccountId accountId = userCreateService.createAccount(userId, displayName);

        // Looks the new account up by its returned id to build the full view.
        return findBy(accountId).orElseThrow();
    }

    @Override
    public void delete(final Airlock2FAUserAccount airlock2FAUserAccount) {
        // Remote deletion comes first, so if it throws, the local mapping stays and the account
        // can still be found.
        userDeleteService.delete(airlock2FAUserAccount.getAccountId());
        userRepository.delete(airlock2FAUserAccount.getAccountId());
    }
}
