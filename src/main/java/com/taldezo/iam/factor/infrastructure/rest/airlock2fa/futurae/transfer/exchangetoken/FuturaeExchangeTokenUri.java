/*
 * Contract for a token transfer form exposed as a URI with an expiration.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken;

public interface FuturaeExchangeTokenUri extends FuturaeExchangeTokenTransferData {

    String getExchangeTokenUri();

}
