/*
 * Shared contract for exchange-token transfer forms: each exposes an expiration value.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

public interface FuturaeExchangeTokenTransferData {

    long getExpiration();

}
