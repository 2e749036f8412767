/*
 * Implements the push-app operations for the Cronto engine. Account, device and challenge-token
 * lookups go to a CrontoEngineHandler, crypto and challenge building go to that handler's utils,
 * and saving goes to its token data provider. Registering a notification ID takes two steps.
 * First, parsePushNotificationIdRequest reads the HTTP request, finds the account, decrypts the ID
 * against the user's device IDs and finds the device. Then registerPushNotificationId stores the
 * ID unless it is unchanged. Transaction retrieval requires a signature, an account ID and a
 * transaction ID, then returns the matching pending challenge as image data.
 */
package com.taldezo.iam.core.misc.impl.cronto.pushnotification;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationIdRequest;
import com.taldezo.iam.core.misc.cronto.CrontoPushNotificationSender;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.CrontoSignSwissOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.PendingCrontoTransaction;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineAccountId;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineChallenge;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineChallengeToken;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineDeviceId;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEnginePushNotificationIdRegistrationRequest;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEnginePushNotificationIdRequest;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineUtils;
import com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoSignSwissPushNotificationFactory;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.crontoengine.CrontoEngineAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.crontoengine.CrontoEngineDeviceToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.usertrail.UserTrailLogger;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Strings;

/**
 * Cronto Engine-specific push app handler.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Builder
@Getter
@AllArgsConstructor
public final class CrontoSignSwissPushAppHandler extends PushAppHandlerWithActivation {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoSignSwissPushAppHandler.class);

    CrontoSignSwissPushNotificationFactory pushNotificationFactory = new CrontoSignSwissPushNotificationFactory();

    /**
     * Passed as is into the registration challenge built by generatePushActivationChallenge.
     */
    @NonNull Integer bankUrlIndex;

    @NonNull Integer pushNotificationsReminderPeriod;

    @NonNull CrontoPushNotificationSender pushNotificationSender;

    @Getter
    CrontoEngineHandler crontoEngineHandler;

    @Override
    public List<CrontoDeviceToken> getPushEnabledDevices(UserId userId) {
        // Keeps devices that are active and whose own flag allows push. The list is unmodifiable
        // and empty when the user has no such device.
        return crontoEngineHandler.getAllDevicesForUser(userId).stream()
                .filter(Token::isActive)
                .filter(CrontoDeviceToken::canReceivePushNotification)
                .toList();
    }

    @Override
    public CrontoChallenge generatePushActivationChallenge(UserId userId) {
        // A user with no Cronto account cannot get an activation challenge, so this throws
        // FailureException instead of returning an empty result.
        CrontoEngineAccountToken crontoAccount = crontoEngineHandler.getAccountForUser(userId)
                .orElseThrow(() -> new FailureException(
                        "No cronto account for username " + userId + " could be found."));
        Set<CrontoEngineDeviceId> deviceIds = crontoEngineHandler.getAllDeviceIds(userId);
        // The challenge is built from the account's user key, bankUrlIndex and the full set of the
        // user's device IDs.
        return getCrontoEngineUtils().constructPushNotificationRegistrationChallenge(userId, crontoAccount.getUserKey(),
                bankUrlIndex, deviceIds);
    }

    @Override
    public void updateTotalUsagesWhenPushActivationSkipped(UserId userId, CrontoDeviceId deviceId) {
        CrontoDeviceToken device = crontoEngineHandler.getTokenByDeviceId(userId, deviceId);
        // The device's usage counters are updated in memory first and saved only by the next call.
        device.updateUsagesWhenPushActivationSkipped();
        updateCrontoDevice(device);
    }

    @Override
    public boolean supportsScanAndLogin() {
        // Scan-and-login is reported as unsupported for this engine.
        return false;
    }

    @Override
    public Optional<CrontoPushNotificationIdRequest> parsePushNotificationIdRequest(HttpServletRequest request) {
        Optional<CrontoEnginePushNotificationIdRegistrationRequest> notificationIdRequest = CrontoEnginePushNotificationIdRegistrationRequest
                .of(request);
        // If of(request) yields empty, the request is ignored: the method logs at info and returns
        // empty instead of throwing.
        if (notificationIdRequest.isEmpty()) {
            LOG.info("Ignoring push notification ID registration request because it is invalid.");
            return Optional.empty();
        }
        LOG.debug("Handling push notification id registration request: " + notificationIdRequest.get());

        // Unlike a malformed request, a well-formed request that names an unknown or non-engine
        // account throws IllegalStateException.
        CrontoEngineAccountToken crontoAccount = retrieveCrontoAccountFromAccountId(
                notificationIdRequest.get().getAccountId())
                .orElseThrow(() -> new IllegalStateException("Cronto Engine account with id "
                        + notificationIdRequest.get().getAccountId() + " could not be found."));

        // The request's initial vector is passed as the nonce for decryption.
        return decryptPushNotificationIdentifier(crontoAccount, notificationIdRequest.get().getInitialVector(),
                notificationIdRequest.get().getEncryptedNotificationId());
    }

    @Override
    public void registerPushNotificationId(CrontoDeviceToken device, String pushNotificationId)
            throws PersisterException {
        // Sending the same ID again does nothing: nothing is saved and no user-trail entry is
        // written.
        if (isPushNotificationIdAlreadyRegistered(device.getPushNotificationId(), pushNotificationId)) {
            LOG.debug("Ignoring push notification ID registration request because this ID is already registered for "
                    + device.getDeviceInformation() + ".");
            return;
        }
        persistPushNotificationId(device, pushNotificationId);
        // The user-trail entry is written only after the save succeeds. A failed save throws
        // FailureException first, so no entry is written.
        UserTrailLogger.log(device.getUserId().getValue(),
                "Registered push notification ID for " + device.getDeviceInformation());
    }

    @Override
    public Optional<CrontoChallenge> convertToTransactionIdChallenge(CrontoChallenge challenge,
                                                                     CrontoChallengeToken challengeToken) {

        // Both arguments must be the engine types, and a mismatch in either one throws. After this
        // check only the token is used.
        if (!(challenge instanceof CrontoEngineChallenge) || !(challengeToken instanceof CrontoEngineChallengeToken)) {
            throw new FailureException("Cronto challenge or token is of wrong type.");
        }
        CrontoEngineChallengeToken token = (CrontoEngineChallengeToken) challengeToken;

        // The new challenge comes from the token plus the device IDs of the token's user.
        CrontoEngineChallenge transactionIdChallenge = crontoEngineHandler.getCrontoEngineUtils()
                .convertToTransactionIdChallenge(token, crontoEngineHandler.getAllDeviceIds(token.getUserId()));

        // When no exception is thrown, the result is always present.
        return Optional.of(transactionIdChallenge);
    }

    @Override
    public void updateChallengeTokenWithResponse(CrontoOnlineTransaction response) {
        // Only engine transactions are accepted. The engine's token manager does the actual
        // update.
        if (!(response instanceof CrontoEngineOnlineTransaction)) {
            throw new FailureException("Response is of wrong type");
        }

        crontoEngineHandler.getCrontoEngineTokenManager()
                .updateChallengeTokenWithResponse((CrontoEngineOnlineTransaction) response);
    }


    @Override
    public CrontoSignSwissOnlineTransaction createOnlineTransaction(HttpServletRequest request) {
        // The request is parsed by the engine transaction type and returned as the SignSwiss
        // transaction type.
        return CrontoEngineOnlineTransaction.extractFromRequest(request);
    }

    @Override
    public Optional<PendingCrontoTransaction> retrieveTransactionDetails(CrontoOnlineTransaction onlineTransaction) {
        // Any other type, including null, falls through to the throw at the end.
        if (onlineTransaction instanceof CrontoEngineOnlineTransaction transaction) {
            // The signature, account ID and transaction ID are each required. The first one
            // missing throws FailureException with a message that names it.
            CrontoOtp signature = transaction.getSignature()
                    .orElseThrow(() -> new FailureException("Signature is absent in 'getTransaction' request."));
            CrontoEngineAccountId accountId = transaction.getAccountId()
                    .map(CrontoEngineAccountId::new)
                    .orElseThrow(() -> new FailureException("Account ID is absent in 'getTransaction' request."));
            String transactionId = transaction.getTransactionId()
                    .orElseThrow(() -> new FailureException("Transaction ID is absent in 'getTransaction' request."));

            Optional<CrontoEngineChallengeToken> challengeToken = crontoEngineHandler.findChallengeToken(accountId, transactionId);

            // An unknown transaction ID is not an error. The ID is logged through
            // LogUtil.logSafeQuote and the method returns empty.
            if (challengeToken.isEmpty()) {
                LOG.info("No transaction challenge with ID " + LogUtil.logSafeQuote(transactionId)
                        + " found.");
                return Optional.empty();
            }

            // An empty result from getValidPendingChallenge passes through as empty. Otherwise the
            // challenge is formatted with the challenge token's serial ID.
            return crontoEngineHandler.getValidPendingChallenge(challengeToken.get(), transactionId, signature)
                    .map(challenge -> formatTransactionResponse(challenge, challengeToken.get().getSerialId()));
        }
        throw new FailureException("Transaction is of wrong type");
    }

    private Optional<CrontoPushNotificationIdRequest> decryptPushNotificationIdentifier(
            CrontoEngineAccountToken crontoAccount, String nonce, String encryptedNotificationId) {
        // Decryption uses the account's user key, the nonce and the user's full set of device IDs.
        // Its result names a device and the plain notification ID.
        Set<CrontoEngineDeviceId> deviceIds = crontoEngineHandler.getAllDeviceIds(crontoAccount.getUserId());

        CrontoEnginePushNotificationIdRequest pushNotificationIdRequest = getCrontoEngineUtils()
                .decryptPushNotificationId(crontoAccount.getUserKey(), nonce, encryptedNotificationId, deviceIds);

        CrontoEngineDeviceToken crontoDevice = crontoEngineHandler
                .getTokenByDeviceId(crontoAccount.getUserId(), pushNotificationIdRequest.getDeviceId());

        // If the decrypted device ID has no matching token, the method logs at debug and returns
        // empty.
        if (crontoDevice == null) {
            LOG.debug("No Cronto device with id " + pushNotificationIdRequest.getDeviceId() + " could be found.");
            return Optional.empty();
        }

        return Optional.of(CrontoPushNotificationIdRequest.builder()
                .device(crontoDevice)
                .pushNotificationId(pushNotificationIdRequest.getPushNotificationId())
                .build());
    }

    private Optional<CrontoEngineAccountToken> retrieveCrontoAccountFromAccountId(String accountId) {
        // An account of any other token type is filtered out, so the caller gets empty, the same
        // as for an unknown ID.
        return crontoEngineHandler.getAccountById(new CrontoEngineAccountId(accountId))
                .filter(account -> account instanceof CrontoEngineAccountToken)
                .map(account -> (CrontoEngineAccountToken) account);
    }

    private static boolean isPushNotificationIdAlreadyRegistered(Optional<String> existingPushNotificationId,
                                                                 String newPushNotificationId) {
        // The comparison is case-sensitive. For example, stored "abc" and new "ABC" count as
        // different, so the new ID is registered. With no stored ID, the new one always counts as
        // new.
        return existingPushNotificationId.isPresent()
                && Strings.CS.equals(existingPushNotificationId.get(), newPushNotificationId);
    }

    private static PendingCrontoTransaction formatTransactionResponse(CrontoEngineChallenge crontoChallengeToken, String serialId) {
        return PendingCrontoTransaction.builder()
                .identifier(serialId.toUpperCase(Locale.ENGLISH))
                .name("My Transaction")
                .message(SecureChannelMessage.secureChannelMessage(crontoChallengeToken.generateImageData()))
                .build();
    }

    private void persistPushNotificationId(CrontoDeviceToken device, String pushNotificationId) {
        // The ID is set and the usage counters are updated as for a skipped activation. Only then
        // is the device saved, in a single write.
        device.setPushNotificationId(pushNotificationId);
        device.updateUsagesWhenPushActivationSkipped();
        updateCrontoDevice(device);
    }

    private CrontoEngineUtils getCrontoEngineUtils() {
        return crontoEngineHandler.getCrontoEngineUtils();
    }

    private void updateCrontoDevice(CrontoDeviceToken device) {
        try {
            // The delegate token is what gets saved. A PersisterException is wrapped so callers
            // only see unchecked FailureException.
            crontoEngineHandler.getTokenDataProvider().updateToken(device.getDelegate());
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }

}
