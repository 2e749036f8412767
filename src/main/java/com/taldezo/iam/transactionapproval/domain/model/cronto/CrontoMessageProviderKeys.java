package com.taldezo.iam.transactionapproval.domain.model.cronto;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * Value object containing the keys under which the amount label, the amount and the currency are looked up.
 */
@Value
@Builder
public class CrontoMessageProviderKeys {

    //@formatter:off
    @Nullable
    String amountLabelKey;
    /**
     * Each of these names may be null; the matching value is then left out of the Cronto message.
     */
    @Nullable
    String amountParameterName;
    @Nullable
    String currencyParameterName;
    //@formatter:on
}
