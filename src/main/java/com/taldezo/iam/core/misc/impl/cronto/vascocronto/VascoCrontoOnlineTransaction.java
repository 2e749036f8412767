/*
 * Immutable result of one online Cronto exchange, carrying the device serial, a rejected flag and,
 * depending on the case, an OTP signature, a secure-channel message and a transaction id. Callers
 * create it through the four static factories rather than the private constructor, and each
 * factory fixes which Optionals are filled, so the combinations stay consistent.
 */
package com.taldezo.iam.core.misc.impl.cronto.vascocronto;

import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.domain.model.cronto.challenge.vascocronto.SecureChannelMessage;
import com.taldezo.iam.core.misc.impl.cronto.CrontoOnlineTransaction;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import static lombok.AccessLevel.PRIVATE;

@Builder
@AllArgsConstructor(access = PRIVATE)
@Getter
@ToString
public class VascoCrontoOnlineTransaction implements CrontoOnlineTransaction {
    private final String serial;
    private final Optional<CrontoOtp> signature;
    private final Optional<SecureChannelMessage> message;
    private final Optional<String> transactionId;
    private final boolean rejected;

    /**
     * Accepted scan-and-login: signature and message are present, with no transaction id;
     * Optional.of throws NullPointerException if either argument is null.
     */
    public static VascoCrontoOnlineTransaction scanAndLoginResponse(String serial, CrontoOtp signature, SecureChannelMessage message) {
        return builder()
                .serial(serial)
                .signature(Optional.of(signature))
                .message(Optional.of(message))
                .transactionId(Optional.empty())
                .rejected(false)
                .build();
    }

    /**
     * Accepted transaction: signature and transaction id are present, with no message.
     */
    public static VascoCrontoOnlineTransaction transactionResponse(String serial, CrontoOtp signature, String transactionId) {
        return builder()
                .serial(serial)
                .signature(Optional.of(signature))
                .message(Optional.empty())
                .transactionId(Optional.of(transactionId))
                .rejected(false)
                .build();
    }

    /**
     * Rejected transaction: there is no signature, and only the transaction id is kept.
     */
    public static VascoCrontoOnlineTransaction rejectedTransactionResponse(String serial, String transactionId) {
        return builder()
                .serial(serial)
                .signature(Optional.empty())
                .message(Optional.empty())
                .transactionId(Optional.of(transactionId))
                .rejected(true)
                .build();
    }

    /**
     * Rejected secure-channel message: there is no signature, and the message is kept in place of
     * a transaction id.
     */
    public static VascoCrontoOnlineTransaction rejectedSecureChannelMessageResponse(String serial, SecureChannelMessage secureChannelMessage) {
        return builder()
                .serial(serial)
                .signature(Optional.empty())
                .message(Optional.of(secureChannelMessage))
                .transactionId(Optional.empty())
                .rejected(true)
                .build();
    }
}
