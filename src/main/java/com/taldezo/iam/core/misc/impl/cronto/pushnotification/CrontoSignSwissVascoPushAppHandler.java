/*
 * Adapts the Vasco-based Cronto handler to the push workflow of the CrontoSign Swiss app. It lists
 * a user's push-capable devices, issues push-activation challenges and registers push notification
 * ids. It also turns signed transactions posted back by the app into pending transactions.
 * initialize must run before any other delegating method, because vascoCrontoHandler and
 * pushRegistration stay null unless set there or through the builder. The transaction path caches
 * a transaction-id push message on the challenge token in convertToTransactionIdChallenge, and
 * retrieveTransactionDetails later finds that token by device and transaction id.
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
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.CrontoSignSwissVascoOnlineTransaction;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoAccountId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoChallenge;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoDeviceId;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoHandler;
import com.taldezo.iam.core.misc.impl.cronto.vascocronto.VascoCrontoPushRegistration;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;
import com.taldezo.iam.core.misc.impl.token.cronto.VascoCrontoChallengeToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoAccountToken;
import com.taldezo.iam.core.misc.impl.token.cronto.vascocronto.VascoCrontoDeviceToken;
import com.taldezo.iam.core.misc.token.Token;
import com.taldezo.iam.core.misc.util.vasco.VascoChallenge;
import com.taldezo.iam.core.misc.util.vasco.VascoException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.Optional;

@Plugin(displayName = "CrontoSign Swiss App", description = "Allows the configuration of CrontoSign Swiss push workflows based on the Vasco stack.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public class CrontoSignSwissVascoPushAppHandler extends PushAppHandlerWithActivation implements PushAppHandlerConfig {

    /**
     * Used only to log successful transaction lookups in retrieveTransactionDetails.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoSignSwissVascoPushAppHandler.class);

    /**
     * Exposed through the getter for the shared push-activation reminder logic; the property
     * declares a default of 3 and a range of 1 to 100, and the field itself may be null.
     */
    @Getter
    @IntegerProperty(description = "Number of uses of a Cronto device required before a user is asked again whether push notifications should be activated for this "
            + "device.", defaultValue = 3, minValue = 1, maxValue = 100, exampleValues = { 1, 3, 5, 10 }, optional = true)
    private Integer pushNotificationsReminderPeriod;

    /**
     * Passed into every push-registration challenge so the app resolves the bank URL from its own
     * built-in list; the property is mandatory with a minimum of 1.
     */
    @IntegerProperty(displayName = "Bank URL Index", description = "Index of the bank URL hard-coded in the CrontoSign application.",
            minValue = 1, exampleValues = { 1, 100 }, optional = false)
    private int bankUrlIndex;

    @Getter
    @PluginProperty(description = "Plugin responsible for sending Cronto push notifications.", optional = false)
    private CrontoPushNotificationSender pushNotificationSender;

    /**
     * Every device, account, challenge and persistence operation in this class goes through this
     * handler.
     */
    private VascoCrontoHandler vascoCrontoHandler;

    /**
     * Derived from vascoCrontoHandler in initialize, so both always refer to the same handler when
     * set there.
     */
    private VascoCrontoPushRegistration pushRegistration;

    /**
     * One factory per handler instance; it builds the message body from the device's account id
     * and the raw challenge string.
     */
    private final CrontoPushNotificationFactory pushNotificationFactory = new CrontoSignSwissVascoPushNotificationFactory();

    @Override
    public CrontoPushNotificationFactory getPushNotificationFactory() {
        return pushNotificationFactory;
    }

    @Override
    public void initialize(VascoCrontoHandler crontoHandler) {
        this.vascoCrontoHandler = crontoHandler;
        this.pushRegistration = new VascoCrontoPushRegistration(crontoHandler);
    }

    @Override
    public List<CrontoDeviceToken> getPushEnabledDevices(UserId userId) {
        // Keeps only tokens that are active and report they can receive push; a user with no such
        // device gets an empty list.
        return vascoCrontoHandler.getAllDevicesForUser(userId).stream().filter(Token::isActive).filter(CrontoDeviceToken::canReceivePushNotification).toList();
    }

    @Override
    public boolean supportsScanAndLogin() {
        // Scan-and-login is not offered by this CrontoSign Swiss push flow.
        return false;
    }

    @Override
    public CrontoChallenge generatePushActivationChallenge(UserId userId) {
        return vascoCrontoHandler.createPushNotificationRegistrationChallenge(userId, bankUrlIndex);
    }

    @Override
    public void updateTotalUsagesWhenPushActivationSkipped(UserId userId, CrontoDeviceId deviceId) {
        // Loads the device, lets it adjust its own usage counters for the skipped activation, then
        // writes it back; a persistence error surfaces as FailureException.
        CrontoDeviceToken device = vascoCrontoHandler.getTokenByDeviceId(userId, deviceId);
        device.updateUsagesWhenPushActivationSkipped();
        updateCrontoDevice(device);
    }

    @Override
    public Optional<CrontoPushNotificationIdRequest> parsePushNotificationIdRequest(HttpServletRequest request) throws PersisterException {
        return pushRegistration.parseCrontoSignSwissPushNotificationIdRequest(request);
    }

    @Override
    public void registerPushNotificationId(CrontoDeviceToken device, String pushNotificationId) throws PersisterException {
        pushRegistration.registerPushNotificationId(device, pushNotificationId);
    }

    @Override
    public Optional<CrontoChallenge> convertToTransactionIdChallenge(CrontoChallenge challenge, CrontoChallengeToken challengeToken) {
        // Both arguments must be Vasco types; any other combination throws instead of returning
        // empty, so this method only ever returns a present Optional.
        if (challenge instanceof VascoCrontoChallenge && challengeToken instanceof VascoCrontoChallengeToken) {
            try {
                VascoCrontoChallengeToken token = (VascoCrontoChallengeToken) challengeToken;
                SecureChannelMessage transactionIdMessagae = getOrCreateTransactionIdMessage(challenge.getUserId(), token);
                // The new challenge has type TRANSACTION and carries the challenge token's id, so
                // the app's later response can be matched to that token.
                VascoCrontoChallenge transactionIdChallenge = new VascoCrontoChallenge(challenge.getUserId(), transactionIdMessagae,
                        VascoChallenge.VascoChallengeType.TRANSACTION, token.getId());
                return Optional.of(transactionIdChallenge);
            } catch (VascoException e) {
                throw new FailureException("Could not convert challenge to transaction id challenge", e);
            }
        } else {
            throw new FailureException("Cronto challenge or token is of wrong type.");
        }
    }

    /**
     * Reuses the push message already cached on the token, so repeated conversions of one
     * challenge send the same message. Otherwise it requires a transaction id, builds the
     * transaction-id message, and wraps it in a message request for the user's account. It then
     * stores the result on the token object; this method itself does not persist the token.
     */
    private SecureChannelMessage getOrCreateTransactionIdMessage(UserId userId, VascoCrontoChallengeToken token) throws VascoException {
        if (token.getTransctionIdChallenge().isPresent()) {
            return token.getTransctionIdChallenge().orElseThrow();
        }
        String transactionId = token.getTransactionId().orElseThrow(() -> new FailureException("Transaction id is missing"));
        SecureChannelMessage transactionIdMessage = vascoCrontoHandler.generateTransactionIdMessage(userId, transactionId);
        // A user without an account ends here with NoSuchElementException, not FailureException.
        VascoCrontoAccountToken account = vascoCrontoHandler.getAccountForUser(userId).orElseThrow();
        SecureChannelMessage pushMessage = vascoCrontoHandler.getVascoHandler().generateMessageRequest(account, transactionIdMessage).getMessage();
        token.setTransactionIdChallenge(pushMessage);
        return pushMessage;
    }

    @Override
    public void updateChallengeTokenWithResponse(CrontoOnlineTransaction response) {
        // Only the Vasco online transaction carries the data the token manager consumes; any other
        // subtype means the handler and transaction parser are mismatched.
        if (!(response instanceof CrontoSignSwissVascoOnlineTransaction)) {
            throw new FailureException("Response should be of type CrontoSignSwissVascoOnlineTransaction. Configuration Error?");
        }

        vascoCrontoHandler.getVascoCrontoTokenManager().updateChallengeTokenWithResponse((CrontoSignSwissVascoOnlineTransaction) response);
    }

    @Override
    public CrontoSignSwissOnlineTransaction createOnlineTransaction(HttpServletRequest request) {
        // Parses the app's HTTP request into the Vasco transaction that retrieveTransactionDetails
        // and updateChallengeTokenWithResponse expect.
        return CrontoSignSwissVascoOnlineTransaction.extractFromRequest(request);
    }

    @Override
    public Optional<PendingCrontoTransaction> retrieveTransactionDetails(CrontoOnlineTransaction transaction) {
        // Serial number, sequence number, transaction id and signature are all required; each
        // missing value fails with its own message before any lookup is done.
        if (transaction instanceof CrontoSignSwissVascoOnlineTransaction crontoOnlineTransaction) {

            String serialNumber = crontoOnlineTransaction.getSerialNumber().orElseThrow(() -> new FailureException("Serial number is absent in transaction."));
            int sequenceNumber = crontoOnlineTransaction.getSequenceNumber().orElseThrow(() -> new FailureException("Sequence number is absent in transaction."));
            String transactionId = crontoOnlineTransaction.getTransactionId().orElseThrow(() -> new FailureException("Transaction id is absent in transaction."));
            CrontoOtp signature = crontoOnlineTransaction.getSignature().orElseThrow(() -> new FailureException("Signature is absent in transaction"));

            try {
                // The device id combines serial and sequence number; its account part is later
                // used to find the owning account.
                VascoCrontoDeviceId deviceId = new VascoCrontoDeviceId(serialNumber, sequenceNumber);
                Optional<VascoCrontoChallengeToken> challenge = vascoCrontoHandler.findChallengeForTransactionId(deviceId, transactionId);
                // An unknown transaction id for this device is an error rather than an empty
                // result.
                if (challenge.isEmpty()) {
                    throw new FailureException(String.format("Transaction ID '%s' for device ID '%s' not found", transactionId, deviceId.getDisplayId()));
                }
                // Resolved after the challenge lookup, so the signature is checked against the
                // device that actually owns the transaction.
                VascoCrontoDeviceToken device = getDeviceToken(deviceId);

                // The validation result is returned as is; only a present result is logged.
                Optional<PendingCrontoTransaction> pendingTransaction = vascoCrontoHandler.validateSignatureAndConvertToTransaction(device, challenge.get(),
                        signature);

                if (pendingTransaction.isPresent()) {
                    LOG.info("Returning online Cronto challenge for device " + LogUtil.quote(deviceId.getDisplayId()) + " for user " + LogUtil.quote(
                            device.getUserId()));
                }
                return pendingTransaction;
            } catch (PersisterException | VascoException e) {
                throw new FailureException("Could not retrieve transaction list", e);
            }
        } else {
            throw new FailureException("Transaction is of wrong type.");
        }
    }

    /**
     * getTokenByDeviceId needs the owning user, so the account is first looked up from the account
     * id inside the device id; an unknown account throws FailureException.
     */
    private VascoCrontoDeviceToken getDeviceToken(VascoCrontoDeviceId deviceId) throws PersisterException {
        Optional<CrontoAccountToken> account = vascoCrontoHandler.getAccountById(new VascoCrontoAccountId(deviceId.getAccountId()));
        if (account.isEmpty()) {
            throw new FailureException(String.format("Account with serial number '%s' is not existing", deviceId.getAccountId()));
        }
        return vascoCrontoHandler.getTokenByDeviceId(account.get().getUserId(), deviceId);
    }

    /**
     * Writes the token's delegate through the token data provider and rethrows persistence errors
     * as FailureException so callers need no checked exception.
     */
    private void updateCrontoDevice(CrontoDeviceToken device) {
        try {
            vascoCrontoHandler.getTokenDataProvider().updateToken(device.getDelegate());
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }
}
