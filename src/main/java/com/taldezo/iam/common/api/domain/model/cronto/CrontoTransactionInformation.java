/*
 * Holds the immutable text of a Cronto message with an optional amount, currency and amount label,
 * built through the generated builder or, for plain text, through simpleMessage.
 */
package com.taldezo.iam.common.api.domain.model.cronto;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Information model used to display a Cronto message.
 * 
 *
 */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Getter
@EqualsAndHashCode
@Builder
public final class CrontoTransactionInformation {
    String details;

    Optional<String> amount;

    Optional<String> currency;

    Optional<String> amountLabel;

    /**
     * Sets each Optional field to empty, so messages made here never return null from the amount,
     * currency or amountLabel getters.
     */
    public static CrontoTransactionInformation simpleMessage(final String message) {
        return new CrontoTransactionInformation(message, Optional.empty(), Optional.empty(), Optional.empty());
    }
}
