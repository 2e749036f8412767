/*
 * Every construct method fills CrontoEngineChallengeParameters and passes them to
 * createChallengeFromParameters. That method hex-decodes the user key, encodes the parameters with
 * ChallengeDataWriter and wraps the matching engine challenge class. Random values such as nonces
 * and server device IDs are drawn when the parameters are built, never during encoding, so the
 * bytes depend only on the parameters, and stored parameters recreate an identical challenge.
 * Deactivation challenges are the exception: they are encoded directly and have no parameters. The
 * class also decrypts push notification IDs by trying each device in turn, and it produces
 * cryptograms that no device can answer.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;
import com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine.CrontoEngineActivation1Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine.CrontoEngineActivation2Challenge;
import com.taldezo.iam.core.domain.model.cronto.challenge.crontoengine.CrontoEngineDeactivationChallenge;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;
import com.taldezo.iam.core.misc.cronto.Cryptogram;
import com.taldezo.iam.core.misc.util.ImageUtils;
import com.taldezo.iam.core.misc.util.cronto.CrontoUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.SeededSecureRandom;

import cronto.crontosign.exceptions.CSException;
import cronto.crontosign.server.engine.AccountID;
import cronto.crontosign.server.engine.Activation2StepChallenge;
import cronto.crontosign.server.engine.ActivationChallenge;
import cronto.crontosign.server.engine.Challenge;
import cronto.crontosign.server.engine.DeactivationChallenge;
import cronto.crontosign.server.engine.NotificationChallenge;
import cronto.crontosign.server.engine.TransactionChallenge;
import cronto.crontosign.server.engine.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Builds the Cronto Engine challenges and reads the data that devices send back. An instance is
 * bound to one service code: the IAM service code or a custom one from the handler configuration.
 * Every challenge carries the service code in its parameters only when it is a custom one, so the
 * static {@link #createChallengeFromParameters} rebuilds the same engine challenge from stored
 * parameters.
 * <p>
 * The challenge data shown by the cryptogram is a length-prefixed encoding of the parameters: a
 * tag derived from the service code (the code itself is sensitive and never shown), the type,
 * the nonce and the type-specific fields. The user key only keys the device's response and is
 * not part of the data.
 */
public final class CrontoEngineUtils {

    private static final ELogger LOG = ELoggerFactory.getLogger(CrontoEngineUtils.class);
    /**
     * Shared by all instances and only used for the random key and data of
     * createRandomSignCryptogram.
     */
    private static final SecureRandom RANDOM = SeededSecureRandom.getInstance();

    /**
     * Hashed into the service tag whenever no custom service code is set.
     */
    private static final String IAM_SERVICE_CODE = "IAM";
    private static final String DEACTIVATION_TYPE = "DEACTIVATION";
    /**
     * Passed to generateRandomHexString for nonces, and also used as the byte count of the random
     * key in createRandomSignCryptogram.
     */
    private static final int NONCE_LENGTH = 16;
    private static final int SERVER_DEVICE_ID_LENGTH = 8;
    /**
     * Number of leading SHA-256 bytes kept for an account ID; SERVICE_TAG_LENGTH below does the
     * same for the service tag.
     */
    private static final int ACCOUNT_ID_LENGTH = 16;
    private static final int SERVICE_TAG_LENGTH = 8;
    private static final int RANDOM_DATA_LENGTH = 64;

    /**
     * Empty for the IAM service code.
     */
    private final Optional<String> customServiceCode;

    /**
     * Private, so instances only come from the two factory methods below.
     */
    private CrontoEngineUtils(Optional<String> customServiceCode) {
        this.customServiceCode = customServiceCode;
    }

    public static CrontoEngineUtils withIamServiceCode() {
        return new CrontoEngineUtils(Optional.empty());
    }

    public static CrontoEngineUtils withCustomServiceCode(String serviceCode) {
        return new CrontoEngineUtils(Optional.of(serviceCode));
    }

    /**
     * The value for the serviceCode of challenge parameters: empty means the IAM service code.
     */
    public Optional<String> serviceCodeIfNotDefault() {
        // The same Optional is passed into the serviceCode of every parameters object this
        // instance builds.
        return customServiceCode;
    }

    /**
     * The account ID is the first 16 bytes of the SHA-256 hash of the user ID, so a user gets the
     * same account ID again when the account is recreated.
     */
    public CrontoAccountId generateAccountId(UserId userId) {
        // Example: the 32-byte SHA-256 digest of the user ID value in UTF-8 is cut to its first 16
        // bytes, so equal user IDs always give equal account IDs.
        byte[] hash = sha256(userId.getValue().getBytes(StandardCharsets.UTF_8));
        return new CrontoEngineAccountId(new AccountID(Arrays.copyOf(hash, ACCOUNT_ID_LENGTH)));
    }

    public CrontoEngineActivation1Challenge constructActivationChallenge(String userKey, CrontoEngineAccountId accountId,
            String nonce) {
        // Here the caller supplies the nonce, whereas the other construct methods draw their own.
        return (CrontoEngineActivation1Challenge) createChallengeFromParameters(CrontoEngineChallengeParameters.builder()
                .type(CrontoEngineChallengeParameters.CrontoEngineChallengeType.ACTIVATION_1)
                .serviceCode(customServiceCode)
                .userKey(userKey)
                .accountId(accountId)
                .nonce(nonce)
                .build());
    }

    /**
     * A fresh nonce and server device ID are generated on every call.
     */
    public CrontoEngineActivation2Challenge constructActivation2Challenge(String userKey, CrontoEngineAccountId accountId) {
        return (CrontoEngineActivation2Challenge) createChallengeFromParameters(CrontoEngineChallengeParameters.builder()
                .type(CrontoEngineChallengeParameters.CrontoEngineChallengeType.ACTIVATION_2)
                .serviceCode(customServiceCode)
                .userKey(userKey)
                .accountId(accountId)
                .nonce(CrontoUtils.generateRandomHexString(NONCE_LENGTH))
                .serverDeviceId(CrontoUtils.generateRandomHexString(SERVER_DEVICE_ID_LENGTH))
                .build());
    }

    public CrontoEngineDeactivationChallenge constructDeactivationChallenge(String userKey, CrontoEngineDeviceId deviceId) {
        // Built directly, not from parameters: the data holds only the service tag, the type name
        // and the device's internal ID, with no nonce, and createChallengeFromParameters has no
        // case that could rebuild it.
        ChallengeDataWriter data = new ChallengeDataWriter(customServiceCode, DEACTIVATION_TYPE)
                .write(deviceId.getInternalId());
        return new CrontoEngineDeactivationChallenge(new DeactivationChallenge(decodeUserKey(userKey), data.toByteArray()));
    }

    /**
     * The nonce is new for every challenge and serves as the transaction ID of online challenges.
     */
    public CrontoEngineChallenge constructTransactionChallenge(UserId userId, String userKey,
            CrontoTransactionInformation information, Set<CrontoEngineDeviceId> deviceIds) {
        return transactionChallenge(userId, userKey, CrontoUtils.generateRandomHexString(NONCE_LENGTH), information, deviceIds);
    }

    public CrontoEngineChallenge constructPushNotificationRegistrationChallenge(UserId userId, String userKey,
            Integer bankUrlIndex, Set<CrontoEngineDeviceId> deviceIds) {
        // Notification challenges carry the URL index, written as its decimal string, and no
        // transaction information.
        return (CrontoEngineChallenge) createChallengeFromParameters(CrontoEngineChallengeParameters.builder()
                .type(CrontoEngineChallengeParameters.CrontoEngineChallengeType.NOTIFICATION)
                .serviceCode(customServiceCode)
                .userId(userId)
                .userKey(userKey)
                .nonce(CrontoUtils.generateRandomHexString(NONCE_LENGTH))
                .urlIndex(bankUrlIndex)
                .deviceIds(deviceIds)
                .build());
    }

    /**
     * Rebuilds the transaction challenge stored in the token (same nonce, message and user key),
     * so the device's response to the original challenge is valid for it.
     */
    public CrontoEngineChallenge convertCrontoChallenge(CrontoEngineChallengeToken token, Set<CrontoEngineDeviceId> deviceIds) {
        return transactionChallenge(token.getUserId(), token.getUserKey(), token.getNonce(), token.getMessage(), deviceIds);
    }

    /**
     * The transaction-ID challenge has the token's nonce and only the transaction ID as message. It
     * is sent by push notification, and the device signs it to fetch the transaction details.
     */
    public CrontoEngineChallenge convertToTransactionIdChallenge(CrontoEngineChallengeToken token,
            Set<CrontoEngineDeviceId> deviceIds) {
        // Only the message differs from convertCrontoChallenge, so both challenges share nonce and
        // user key but encode different data.
        return transactionChallenge(token.getUserId(), token.getUserKey(), token.getNonce(),
                CrontoTransactionInformation.simpleMessage(token.getTransactionId()), deviceIds);
    }

    /**
     * The device that encrypted the notification ID is not known beforehand, so each of the given
     * devices is tried, and the first one whose key decrypts the ID is returned with it.
     */
    public CrontoEnginePushNotificationIdRequest decryptPushNotificationId(String userKey, String nonce,
            String encryptedNotificationId, Set<CrontoEngineDeviceId> deviceIds) {
        // Decoded once, outside the loop, so a malformed key fails with FailureException before
        // any device is tried.
        byte[] key = decodeUserKey(userKey);
        // Set iteration order decides which device is tried first; an empty set goes straight to
        // the exception below.
        for (CrontoEngineDeviceId deviceId : deviceIds) {
            try {
                String pushNotificationId = Util.decryptNotificationID(key, deviceId.getDeviceIDObject(), nonce,
                        encryptedNotificationId);
                return CrontoEnginePushNotificationIdRequest.builder()
                        .pushNotificationId(pushNotificationId)
                        .deviceId(deviceId)
                        .build();
            } catch (CSException e) {
                // Decryption is expected to fail for every device except the one that encrypted
                // the ID, so a failure is only logged at debug level and the loop continues.
                LOG.debug("Push notification ID not decrypted for device " + deviceId + ": " + e.getMessage());
            }
        }
        throw new FailureException("The push notification ID could not be decrypted for any device of the account.");
    }

    /**
     * A transaction cryptogram of random data under a random key, which no device can answer.
     */
    public Cryptogram createRandomSignCryptogram() {
        // The key and the 64 bytes of data come from RANDOM and are dropped after the call, so
        // nothing is kept that could verify a response.
        byte[] userKey = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(userKey);
        byte[] data = new byte[RANDOM_DATA_LENGTH];
        RANDOM.nextBytes(data);
        try {
            return new Cryptogram(ImageUtils.imageAsString(
                    new TransactionChallenge(userKey, data).generateCryptogram(true).generateImage(false),
                    ImageUtils.ImageFormat.PNG));
        } catch (CSException e) {
            throw new FailureException("Error creating challenge cryptogram: " + e.getMessage(), e);
        }
    }

    /**
     * Notification and transaction parameters give a {@link CrontoEngineChallenge}, activation
     * parameters a {@link CrontoEngineActivation1Challenge} or {@link CrontoEngineActivation2Challenge}.
     */
    public static Mapifiable createChallengeFromParameters(CrontoEngineChallengeParameters parameters) {
        // A user key that is not valid hex, for example one of odd length, fails here with
        // FailureException.
        byte[] userKey = decodeUserKey(parameters.userKey());
        byte[] data = encodeChallengeData(parameters);
        // A switch expression without default must cover every challenge type, so adding a type
        // breaks compilation until a case is added here.
        return switch (parameters.type()) {
            case NOTIFICATION -> new CrontoEngineChallenge(new NotificationChallenge(userKey, data), parameters);
            case TRANSACTION -> new CrontoEngineChallenge(new TransactionChallenge(userKey, data), parameters);
            case ACTIVATION_1 -> new CrontoEngineActivation1Challenge(new ActivationChallenge(userKey, data), parameters);
            case ACTIVATION_2 -> new CrontoEngineActivation2Challenge(new Activation2StepChallenge(userKey, data), parameters);
        };
    }

    private CrontoEngineChallenge transactionChallenge(UserId userId, String userKey, String nonce,
            CrontoTransactionInformation information, Set<CrontoEngineDeviceId> deviceIds) {
        return (CrontoEngineChallenge) createChallengeFromParameters(CrontoEngineChallengeParameters.builder()
                .type(CrontoEngineChallengeParameters.CrontoEngineChallengeType.TRANSACTION)
                .serviceCode(customServiceCode)
                .userId(userId)
                .userKey(userKey)
                .nonce(nonce)
                .information(information)
                .deviceIds(deviceIds)
                .build());
    }

    /**
     * The user ID is not part of the data. Device IDs are written sorted, so a set rebuilt from
     * stored parameters gives the same data.
     */
    private static byte[] encodeChallengeData(CrontoEngineChallengeParameters parameters) {
        // Field order is service tag, type, nonce, then account ID, URL index and server device
        // ID, each behind a presence flag; changing this order or adding a field changes the data
        // of challenges rebuilt from stored parameters.
        ChallengeDataWriter data = new ChallengeDataWriter(parameters.serviceCode(), parameters.type().name())
                .write(parameters.nonce())
                .writeOptional(parameters.accountId().map(CrontoEngineAccountId::getId))
                .writeOptional(parameters.urlIndex().map(String::valueOf))
                .writeOptional(parameters.serverDeviceId());
        // Present information writes the details without a flag, followed by amount, currency and
        // amount label as optional fields; absent information writes a single false flag.
        if (parameters.information().isPresent()) {
            CrontoTransactionInformation information = parameters.information().get();
            data.write(information.getDetails())
                    .writeOptional(information.getAmount())
                    .writeOptional(information.getCurrency())
                    .writeOptional(information.getAmountLabel());
        } else {
            data.writeOptional(Optional.empty());
        }
        // Example: internal device IDs b and a are written as the count 2, then a, then b,
        // whatever the set's iteration order.
        data.writeSorted(parameters.deviceIds().stream().map(CrontoEngineDeviceId::getInternalId).toList());
        return data.toByteArray();
    }

    private static byte[] decodeUserKey(String userKey) {
        try {
            // Expects an even-length hex string; each two hex digits become one key byte.
            return Hex.decodeHex(userKey);
        } catch (DecoderException e) {
            throw new FailureException("Invalid Cronto user key: " + e.getMessage(), e);
        }
    }

    private static byte[] sha256(byte[] input) {
        try {
            // SHA-256 is a required algorithm of every Java platform, so the catch is not expected
            // to run.
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Writes the fields of challenge data, each as its UTF-8 length and bytes; an optional field
     * is preceded by a presence flag. The data starts with the service tag and the type.
     */
    private static final class ChallengeDataWriter {

        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * DataOutputStream writes straight through to bytes without buffering, so toByteArray sees
         * every field written so far.
         */
        private final DataOutputStream out = new DataOutputStream(bytes);

        ChallengeDataWriter(Optional<String> serviceCode, String type) {
            // Only the first 8 bytes of the hash of the service code, or of IAM when none is set,
            // are written, so the code itself never appears in the data.
            byte[] serviceTag = sha256(serviceCode.orElse(IAM_SERVICE_CODE).getBytes(StandardCharsets.UTF_8));
            writeBytes(Arrays.copyOf(serviceTag, SERVICE_TAG_LENGTH));
            write(type);
        }

        /**
         * Example: the type TRANSACTION is written as the int 11 followed by its 11 UTF-8 bytes.
         */
        ChallengeDataWriter write(String value) {
            writeBytes(value.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        ChallengeDataWriter writeOptional(Optional<String> value) {
            try {
                // A boolean byte, 1 or 0, precedes the value; an empty optional writes only that
                // byte.
                out.writeBoolean(value.isPresent());
            } catch (IOException e) {
                throw new FailureException(e);
            }
            value.ifPresent(this::write);
            return this;
        }

        ChallengeDataWriter writeSorted(List<String> values) {
            try {
                // The count comes first so that the number of following values is fixed by the
                // data itself.
                out.writeInt(values.size());
            } catch (IOException e) {
                throw new FailureException(e);
            }
            // Natural String order, so the output is the same for any order of the input list.
            values.stream().sorted().forEach(this::write);
            return this;
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }

        private void writeBytes(byte[] value) {
            try {
                // A four-byte big-endian length precedes the bytes; ByteArrayOutputStream never
                // throws IOException, so the catches in this class only satisfy the checked
                // signatures.
                out.writeInt(value.length);
                out.write(value);
            } catch (IOException e) {
                throw new FailureException(e);
            }
        }
    }
}
