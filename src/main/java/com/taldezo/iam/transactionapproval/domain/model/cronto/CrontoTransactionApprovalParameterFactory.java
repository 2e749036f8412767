/*
 * Splits the raw key-value pairs of transaction approval message attributes into the four named
 * Cronto parameters and a map of the remaining detail entries.
 */
package com.taldezo.iam.transactionapproval.domain.model.cronto;

import com.taldezo.iam.transactionapproval.domain.model.flow.TransactionApprovalMessageAttributes;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Factory to create CrontoTransactionApprovalParameters from TransactionApprovalMessageAttributes.
 */
public final class CrontoTransactionApprovalParameterFactory {
    private CrontoTransactionApprovalParameterFactory() {
        // Factory
    }

    /**
     * Keys absent from the raw map become empty Optionals. For example, {title=Pay, amount=10,
     * iban=X} gives title Pay, amount 10, empty currency and label, and details {iban=X}.
     */
    public static CrontoTransactionApprovalParameters createCrontoTransactionApprovalParameters(TransactionApprovalMessageAttributes messageAttributes) {
        Map<String, String> map = messageAttributes.attributeAsRawKeyValues();
        //@formatter:off
        return CrontoTransactionApprovalParameters.builder()
                .title(Optional.ofNullable(map.get("title")))
                .amount(Optional.ofNullable(map.get("amount")))
                .currency(Optional.ofNullable(map.get("currency")))
                .amountLabel(Optional.ofNullable(map.get("amountLabel")))
                .details(getDetails(map))
                .build();
        //@formatter:on
    }

    /**
     * Drops the four named keys plus tokenLabel, which is copied to no field. Collectors.toMap
     * throws NullPointerException if any remaining entry has a null value.
     */
    private static Map<String, String> getDetails(Map<String, String> map) {
        return map.entrySet().stream()
                .filter(e -> !e.getKey().equals("title"))
                .filter(e -> !e.getKey().equals("amount"))
                .filter(e -> !e.getKey().equals("currency"))
                .filter(e -> !e.getKey().equals("amountLabel"))
                .filter(e -> !e.getKey().equals("tokenLabel"))
                .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
    }

}
