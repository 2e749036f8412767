/*
 * Holds the inputs for one Cronto engine challenge and rejects any combination that lacks a value
 * its challenge type needs. Callers use the Lombok builder, which is backed by the package-private
 * constructor. That constructor wraps nullable arguments in Optional and delegates to the
 * canonical constructor, whose compact body runs the per-type checks and throws FailureException.
 * serviceCode and deviceIds are passed through unchanged.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.cronto.CrontoTransactionInformation;

import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

@SuppressWarnings("java:S6218")
public record CrontoEngineChallengeParameters(Optional<UserId> userId,
                                              Optional<String> serviceCode,
                                              CrontoEngineChallengeType type,
                                              String nonce,
                                              String userKey,
                                              Optional<CrontoEngineAccountId> accountId,
                                              Optional<Integer> urlIndex,
                                              Optional<CrontoTransactionInformation> information,
                                              Optional<String> serverDeviceId,
                                              Set<CrontoEngineDeviceId> deviceIds) {

    /**
     * The challenge type decides which optional components the compact constructor treats as
     * mandatory.
     */
    public enum CrontoEngineChallengeType {
        NOTIFICATION,
        TRANSACTION,
        ACTIVATION_1,
        ACTIVATION_2
    }

    @Builder
    @SuppressWarnings("java:S1172")
    CrontoEngineChallengeParameters(UserId userId,
                                    Optional<String> serviceCode,
                                    @NonNull CrontoEngineChallengeType type,
                                    @NonNull String nonce,
                                    @NonNull String userKey,
                                    CrontoEngineAccountId accountId,
                                    Integer urlIndex,
                                    CrontoTransactionInformation information,
                                    String serverDeviceId,
                                    @Singular Set<CrontoEngineDeviceId> deviceIds) {
        this(Optional.ofNullable(userId),
                serviceCode,
                type,
                nonce,
                userKey,
                Optional.ofNullable(accountId),
                Optional.ofNullable(urlIndex),
                Optional.ofNullable(information),
                Optional.ofNullable(serverDeviceId),
                deviceIds);
    }

    /**
     * A check only applies when its type matches, and checks run in order, so only the first
     * failure is reported. For example, a TRANSACTION with a user ID but no information passes the
     * user ID check and then fails with the transaction-information message. Components not
     * required by a type may still be present.
     */
    public CrontoEngineChallengeParameters {
        checkArgument(type == CrontoEngineChallengeType.NOTIFICATION, userId, "Notification challenges must have a user ID");
        checkArgument(type == CrontoEngineChallengeType.NOTIFICATION, urlIndex, "Notification challenges must have a URL index");

        checkArgument(type == CrontoEngineChallengeType.TRANSACTION, userId, "Transaction challenges must have a user ID");
        checkArgument(type == CrontoEngineChallengeType.TRANSACTION, information, "Transaction challenges must have transaction information");

        checkArgument(type == CrontoEngineChallengeType.ACTIVATION_1, accountId, "Activation 1 challenges must have an account ID");

        checkArgument(type == CrontoEngineChallengeType.ACTIVATION_2, accountId, "Activation 2 challenges must have an account ID");
        checkArgument(type == CrontoEngineChallengeType.ACTIVATION_2, serverDeviceId,
                "Activation 2 challenges must have server device ID");
    }

    /**
     * Throws only when the condition holds and the argument is empty. A false condition leaves the
     * argument unchecked.
     */
    private static void checkArgument(boolean condition, Optional<?> mandatoryArgument, String message) {
        if (condition && mandatoryArgument.isEmpty()) {
            throw new FailureException(message);
        }
    }
}
