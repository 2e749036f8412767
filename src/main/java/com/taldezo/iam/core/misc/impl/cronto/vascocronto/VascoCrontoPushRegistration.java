/*
 * Turns a Cronto push notification ID registration HTTP request into a
 * CrontoPushNotificationIdRequest and stores the resulting ID on the device token. Both parse
 * methods validate the request through VascoCrontoPushNotificationIdRegistrationRequest and differ
 * only in the parameter that carries the encrypted ID. They then share one path: find the device
 * by account ID and sequence number, find the account of the device's user, and decrypt the ID
 * with that account's payload key blob. registerPushNotificationId is the second step: it takes
 * the device and decrypted ID from a parsed request and writes them through the handler's
 * TokenDataProvider.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationIdRequest;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoDeviceToken;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.vasco.VascoException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.Strings;

@AllArgsConstructor
public class VascoCrontoPushRegistration {

    private final VascoCrontoHandler crontoHandler;

    private static final ELogger LOG = ELoggerFactory.getLogger(VascoCrontoPushRegistration.class);

    /**
     * Digipass requests must also carry action=notificationRegistration; otherwise the result is
     * empty, just as for a missing serial number, sequence number or notification ID.
     */
    public Optional<CrontoPushNotificationIdRequest> parseDigpassPushNotificationIdRequest(HttpServletRequest request) throws PersisterException {
        Optional<VascoCrontoPushNotificationIdRegistrationRequest> notificationIdRequest = VascoCrontoPushNotificationIdRegistrationRequest.ofDigipassRequest(
                request);
        return parsePushNotificationIdRequest(notificationIdRequest);

    }

    /**
     * CrontoSign Swiss requests skip the action check and read the encrypted ID from the
     * xVascoNotificationID parameter.
     */
    public Optional<CrontoPushNotificationIdRequest> parseCrontoSignSwissPushNotificationIdRequest(HttpServletRequest request) throws PersisterException {
        Optional<VascoCrontoPushNotificationIdRegistrationRequest> notificationIdRequest = VascoCrontoPushNotificationIdRegistrationRequest.ofCrontoSignSwissRequest(
                request);
        return parsePushNotificationIdRequest(notificationIdRequest);

    }

    /**
     * Writes the ID only when it differs from the one stored on the device; a repeated
     * registration returns early without persisting or adding a user trail entry.
     */
    public void registerPushNotificationId(CrontoDeviceToken device, String pushNotificationId) throws PersisterException {
        if (isPushNotificationIdAlreadyRegistered(device.getPushNotificationId(), pushNotificationId)) {
            LOG.debug("Push notification id '" + pushNotificationId + "' is already registered for " + device.getDeviceInformation() +
                    ": ignoring request accordingly.");
            return;
        }

        persistPushNotificationId(device, pushNotificationId);
        // Reached only after persistPushNotificationId returned, so a PersisterException leaves no
        // user trail entry.
        UserTrailLogger.log(device.getUserId().getValue(), "Registered push notification ID for " + device.getDeviceInformation());
    }

    /**
     * Parses the given push notification ID request.
     *
     * @return the optional information about push notification ID request
     * @throws PersisterException as thrown by {@link TokenDataProvider}
     */
    private Optional<CrontoPushNotificationIdRequest> parsePushNotificationIdRequest(Optional<VascoCrontoPushNotificationIdRegistrationRequest> notificationIdRequest)
            throws PersisterException {

        // Only an invalid request yields an empty result; a user without an account and a
        // decryption failure end in exceptions instead.
        if (notificationIdRequest.isEmpty()) {
            LOG.info("Ignoring push notification id registration request because it is invalid.");
            return Optional.empty();
        }

        LOG.debug("Handling push notification id registration request: " + notificationIdRequest);

        // The account is found through the device's user, so the device must be looked up first;
        // the request's own account ID is used only to find the device.
        VascoCrontoDeviceToken deviceToken = retrieveCrontoDevice(notificationIdRequest.get());

        VascoCrontoAccountToken accountToken = retrieveCrontoAccount(deviceToken.getUserId());
        if (accountToken == null) {
            throw new IllegalStateException("Missing cronto account '" + deviceToken.getAccountId().getId() + "', which is registered for " +
                    "device with id '" + deviceToken.getDeviceId() + "'");
        }

        try {
            // The encrypted ID from the request is decrypted with the account's payload key blob;
            // a VascoException is rethrown as a FailureException carrying the device information.
            String pushNotificationId = decryptPushNotificationId(accountToken, notificationIdRequest.get().getEncryptedVascoNotificationId());
            return Optional.of(CrontoPushNotificationIdRequest.builder()
                    .device(deviceToken)
                    .pushNotificationId(pushNotificationId)
                    .build());
        } catch (VascoException e) {
            throw new FailureException("Conversion of push notification ID for " + deviceToken.getDeviceInformation() + " failed: " + e.getMessage(),
                    e);
        }
    }

    private String decryptPushNotificationId(VascoCrontoAccountToken accountToken, String encryptedNotificationId) throws VascoException {
        return crontoHandler.getVascoHandler().decryptMessage(accountToken.getPayloadKeyBlob(), encryptedNotificationId);
    }

    private VascoCrontoAccountToken retrieveCrontoAccount(UserId userId) {
        // orElseThrow throws NoSuchElementException when the user has no account.
        return crontoHandler.getAccountForUser(userId).orElseThrow();
    }

    private VascoCrontoDeviceToken retrieveCrontoDevice(VascoCrontoPushNotificationIdRegistrationRequest notificationIdRequest) {
        return crontoHandler.getVascoCrontoTokenManager().retrieveCrontoDeviceByAccountIdAndSeqNo(notificationIdRequest.getAccountId(),
                notificationIdRequest.getSequenceNum());
    }

    /**
     * Case-sensitive match: with a stored "abc", a new "ABC" is not treated as registered and is
     * persisted; with no stored ID the result is always false.
     */
    private boolean isPushNotificationIdAlreadyRegistered(Optional<String> existingPushNotificationId, String newPushNotificationId) {
        return existingPushNotificationId.isPresent() && Strings.CS.equals(existingPushNotificationId.get(), newPushNotificationId);
    }

    /**
     * The device object is changed before the write, so if updateToken throws, the in-memory
     * device already holds the new ID and updated usages.
     */
    private void persistPushNotificationId(CrontoDeviceToken device, String pushNotificationId) throws PersisterException {
        device.setPushNotificationId(pushNotificationId);
        device.updateUsagesWhenPushActivationSkipped();
        updateCrontoDevice(device);
    }

    private void updateCrontoDevice(CrontoDeviceToken device) throws PersisterException {
        getTokenDataProvider().updateToken(device.getDelegate());
    }

    private TokenDataProvider getTokenDataProvider() {
        return crontoHandler.getTokenDataProvider();
    }

}
