/*
 * Contract for a token transfer form exposed as a universal link with an expiration.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

public interface FuturaeExchangeTokenUniversalLink extends FuturaeExchangeTokenTransferData {

    String getExchangeTokenUniversalLink();

}
