/*
 * Adds parameter checks and a request type to an online transaction. The nested enum maps an
 * optional request string to one of three request types by exact, case-sensitive match, and marks
 * which type counts as validated.
 */
package com.taldezo.iam.core.misc.impl.cronto;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;

import org.apache.commons.lang3.Strings;

public interface CrontoSignSwissOnlineTransaction extends CrontoOnlineTransaction {

    boolean areNecessaryParametersPresent();

    Optional<RequestType> getRequestType();

    public static enum RequestType {
        GET_TRANSACTION("getTransaction"),
        VALIDATE_TRANSACTION("validation"),
        REJECT_TRANSACTION("rejection");

        @Getter
        private final String transactionType;

        private RequestType(String value) {
            this.transactionType = value;
        }

        public static Optional<RequestType> fromTransactionType(Optional<String> requestType) {
            // An empty Optional or a string that matches no constant both give an empty result.
            return requestType.flatMap(CrontoSignSwissOnlineTransaction.RequestType::from);
        }

        public boolean isTransactionValidated() {
            return this == VALIDATE_TRANSACTION;
        }

        private static Optional<RequestType> from(String requestTransactionType) {
            // Exact comparison: "validation" gives VALIDATE_TRANSACTION, while "Validation" or "
            // validation" gives empty.
            return Stream.of(values())
                    .filter(requestType -> Strings.CS.equals(requestType.getTransactionType(), requestTransactionType))
                    .findFirst();
        }
    }
}
