/*
 * Flow step that unenrolls from the user's 2FA account each device ID supplied by a configured IDs
 * provider. Each removal is recorded in the helpdesk and signing logs and published as a
 * device-deleted event. initialize does all the work: it resolves the account, deduplicates the
 * IDs and then processes them in order. It returns success when there is no account, when there
 * are no IDs, or after all deletions; an exception from any call propagates and stops the
 * remaining deletions.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceIdsProvider;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthLogData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiUserService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FADeleteDevicesStepConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Internal implementation of the delete devices step for Airlock 2FA.
 */
@LogicForConfig(Airlock2FADeleteDevicesStepConfig.class)
public final class Airlock2FADeleteDevicesStepImpl implements FlowStep {

    private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FADeleteDevicesStepImpl.class);

    private final Provider<Airlock2FADeviceIdsProvider> devicesToDelete;
    private final Provider<Airlock2FAUserRepository> userRepository;
    private final Provider<PrincipalInfo> principalInfo;
    private final Provider<Airlock2FAAuthApiUserService> unenrollService;
    private final Provider<Airlock2FADeviceEventFactory> eventFactory;
    private final Provider<HelpdeskLogger> helpdeskLogger;
    private final Provider<SigningLogger> signingLogger;

    @Inject
    Airlock2FADeleteDevicesStepImpl(
            Provider<Airlock2FADeviceIdsProvider> devicesToDelete,
            Provider<Airlock2FAUserRepository> userRepository,
            Provider<PrincipalInfo> principalInfo,
            Provider<Airlock2FAAuthApiUserService> unenrollService,
            Provider<Airlock2FADeviceEventFactory> eventFactory,
            Provider<HelpdeskLogger> helpdeskLogger,
            Provider<SigningLogger> signingLogger) {
        this.devicesToDelete = devicesToDelete;
        this.userRepository = userRepository;
        this.principalInfo = principalInfo;
        this.unenrollService = unenrollService;
        this.eventFactory = eventFactory;
        this.helpdeskLogger = helpdeskLogger;
        this.signingLogger = signingLogger;
    }

    @Override
    public StepResult initialize() {
        // if no Airlock 2FA account exists, there are no devices we could delete
        Optional<Airlock2FAAccountId> accountId = userRepository.get().findBy(getUserId())
                .map(Airlock2FAUser::getAccountId);
        if (accountId.isEmpty()) {
            LOG.debug("No Airlock 2FA account found. Not deleting any devices.");
            return stepResultFactory().success().build();
        }

        // Copying into a LinkedHashSet drops duplicate IDs, so each device is unenrolled, logged
        // and announced only once, while the provider's order is kept.
        Set<Airlock2FADeviceId> deviceIdsForDeletion = new LinkedHashSet<>(devicesToDelete.get().deviceIds());
        if (deviceIdsForDeletion.isEmpty()) {
            LOG.debug("Did not delete any Airlock 2FA devices since the configured Airlock 2FA device IDs provider "
                              + "did not provide any IDs.");
        } else {
            deleteDevices(accountId.get(), deviceIdsForDeletion);
        }
        // Success is returned both when nothing was deleted and after every deletion has
        // completed.
        return stepResultFactory().success().build();
    }

    private UserId getUserId() {
        // Requires a known identity: orElseThrow throws NoSuchElementException otherwise, and that
        // escapes initialize before any deletion.
        return principalInfo.get().getKnownIdentity().orElseThrow().id();
    }

    @Override
    public String getDescription() {
        return "Airlock 2FA Delete Devices Step";
    }

    private void deleteDevices(Airlock2FAAccountId accountId, Collection<Airlock2FADeviceId> deviceIdsToDelete) {
        // The user ID is resolved once and reused for every device's log entries and events.
        UserId userId = getUserId();

        // Delete every device one-by-one, logging and publishing an event for each.
        deviceIdsToDelete.forEach(deviceId -> {
            // Unenrolling comes first, so a device whose unenrollment throws gets no log entry or
            // event, and later devices in the set are not processed.
            unenrollService.get().unenrollDevice(accountId, deviceId);
            logDeviceDeletion(userId, Airlock2FAAuthLogData.airlock2FAAuthLogData(accountId).withDeviceId(deviceId));
            eventFactory.get().publishAirlock2FADeviceDeletedEvent(userId, accountId, deviceId);
        });
    }

    private void logDeviceDeletion(UserId userId, Airlock2FAAuthLogData deviceLogData) {
        // Only the signing log embeds the user ID in its formatted text, so it is quoted there;
        // the helpdesk logger receives the user ID as a separate argument.
        String quotedUserId = LogUtil.logSafeQuote(userId);
        // The provider description names the source of the IDs in both messages and is fetched
        // again for each deleted device.
        String description = devicesToDelete.get().description();
        helpdeskLogger.get().log(userId, "Deleted Airlock 2FA device because it was returned by %s %s",
                LogUtil.quote(description), deviceLogData);
        signingLogger.get().log("Deleted Airlock 2FA device of user %s because it was returned by %s %s"
                .formatted(quotedUserId, LogUtil.quote(description), deviceLogData));
    }
}
